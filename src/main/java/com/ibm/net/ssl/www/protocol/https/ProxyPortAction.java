package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

/**
 * Reads the https proxy port ("https.proxyPort") into port[0]; -1 when it is not set.
 */
class ProxyPortAction implements PrivilegedAction {

    private final int[] port;

    ProxyPortAction(SslHttpConnection sslHttpConnection, int[] port) {
        this.port = port;
    }

    @Override
    public Object run() {
        port[0] = Integer.getInteger("https.proxyPort", -1);
        return null;
    }
}
