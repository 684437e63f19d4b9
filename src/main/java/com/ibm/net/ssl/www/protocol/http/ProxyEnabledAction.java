package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads whether proxies are enabled ("proxySet"); not set means enabled.
 */
class ProxyEnabledAction
implements PrivilegedAction {

    ProxyEnabledAction(HttpConnection httpConnection) {
    }

    @Override
    public Object run() {
        return System.getProperty("proxySet");
    }
}
