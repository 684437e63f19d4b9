package com.ibm.net.ssl.www.protocol.http;

/**
 * Opens the connection's socket to the given proxy, with the plain connect of ProtocolFlags.
 */
class ProxyConnectAction extends DirectConnectAction {

    ProxyConnectAction(HttpConnection httpConnection, String host, int port) {
        super(httpConnection, host, port);
    }

    @Override
    public Object run() throws Exception {
        HttpConnection.directConnect(connection, host, port);
        return null;
    }
}
