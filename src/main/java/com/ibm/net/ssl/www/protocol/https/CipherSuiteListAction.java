package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

/**
 * Reads the list of cipher suites to enable ("https.cipherSuites").
 */
class CipherSuiteListAction implements PrivilegedAction {

    CipherSuiteListAction(SslHttpConnection sslHttpConnection) {
    }

    @Override
    public Object run() {
        return System.getProperty("https.cipherSuites");
    }
}
