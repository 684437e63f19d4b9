package com.ibm.sslite.https;

import java.net.URL;

/**
 * The server of a URL, as key of the keep-alive cache: protocol, host and port.
 */
class KeepAliveKey {
    private final String protocol;
    private final String host;
    private final int port;

    KeepAliveKey(URL url) {
        protocol = url.getProtocol();
        host = url.getHost().toLowerCase();
        port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }

    public boolean equals(Object o) {
        if (!(o instanceof KeepAliveKey))
            return false;
        KeepAliveKey k = (KeepAliveKey) o;
        return port == k.port && host.equals(k.host) && protocol.equals(k.protocol);
    }

    public int hashCode() {
        return protocol.hashCode() ^ host.hashCode() ^ port;
    }
}
