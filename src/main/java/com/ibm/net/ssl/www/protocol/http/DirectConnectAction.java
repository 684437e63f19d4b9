package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedExceptionAction;

/**
 * Opens the connection's socket to the given host, with the connection's own connectPlain.
 */
class DirectConnectAction
implements PrivilegedExceptionAction {
    final HttpConnection connection;
    final String host;
    final int port;

    DirectConnectAction(HttpConnection httpConnection, String host, int port) {
        this.connection = httpConnection;
        this.host = host;
        this.port = port;
    }

    @Override
    public Object run() throws Exception {
        connection.connectPlain(host, port);
        return null;
    }
}
