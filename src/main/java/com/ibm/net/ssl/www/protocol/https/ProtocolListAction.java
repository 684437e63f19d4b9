package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

/**
 * Reads the list of protocols to enable ("https.protocols").
 */
class ProtocolListAction implements PrivilegedAction {

    ProtocolListAction(SslHttpConnection sslHttpConnection) {
    }

    @Override
    public Object run() {
        return System.getProperty("https.protocols");
    }
}
