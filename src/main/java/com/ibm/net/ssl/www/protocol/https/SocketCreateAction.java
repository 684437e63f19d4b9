/*
 * Opens, as a privileged action, a plain TCP socket to the proxy host and port that
 * SslHttpConnection reports for the given connection; any connect failure comes back as the
 * action's exception.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.net.Socket;
import java.security.PrivilegedExceptionAction;

/**
 * Opens a plain socket to the connection's proxy, for the tunnel.
 */
class SocketCreateAction implements PrivilegedExceptionAction {

    private final SslHttpConnection sslHttpConnection;

    SocketCreateAction(SslHttpConnection sslHttpConnection) {
        this.sslHttpConnection = sslHttpConnection;
    }

    @Override
    public Object run() throws Exception {
        return new Socket(SslHttpConnection.getProxyHostOf(sslHttpConnection), SslHttpConnection.getProxyPortOf(sslHttpConnection));
    }
}
