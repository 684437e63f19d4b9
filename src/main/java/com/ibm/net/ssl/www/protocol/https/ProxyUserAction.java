package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

/**
 * Reads the user name for the https proxy ("https.proxyUser").
 */
class ProxyUserAction implements PrivilegedAction {

    ProxyUserAction(SslHttpConnection sslHttpConnection) {
    }

    @Override
    public Object run() {
        return System.getProperty("https.proxyUser");
    }
}
