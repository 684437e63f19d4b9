package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

/**
 * Reads the list of hosts reached without the proxy ("http.nonProxyHosts").
 */
class NonProxyHostsAction implements PrivilegedAction {

    NonProxyHostsAction(SslHttpConnection sslHttpConnection) {
    }

    @Override
    public Object run() {
        return System.getProperty("http.nonProxyHosts");
    }
}
