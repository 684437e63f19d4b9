package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the list of hosts reached without the proxy ("http.nonProxyHosts").
 */
class ProxyBypassAction
implements PrivilegedAction {

    ProxyBypassAction(HttpConnection httpConnection) {
    }

    @Override
    public Object run() {
        return System.getProperty("http.nonProxyHosts");
    }
}
