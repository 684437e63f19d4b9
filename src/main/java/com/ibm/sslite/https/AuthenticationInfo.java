package com.ibm.sslite.https;

import java.net.URL;
import java.util.Hashtable;

/**
 * The authorization header value for a server or proxy, cached by host and port.
 */
class AuthenticationInfo {
    private static final Hashtable<String, AuthenticationInfo> cache = new Hashtable<>();

    private final String key;
    private final String realm;
    private final String authString;

    AuthenticationInfo(URL url, String realm, String authString) {
        this.key = keyOf(url);
        this.realm = realm;
        this.authString = authString;
    }

    /**
     * The cached info for the URL's host and port, or null.
     */
    static AuthenticationInfo getAuth(URL url) {
        return cache.get(keyOf(url));
    }

    static void cacheInfo(AuthenticationInfo info) {
        cache.put(info.key, info);
    }

    static void uncacheInfo(AuthenticationInfo info) {
        cache.remove(info.key, info);
    }

    String getAuthString() {
        return authString;
    }

    private static String keyOf(URL url) {
        return url.getHost().toLowerCase() + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
    }
}
