package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;

/**
 * Credentials for a server ('s') or a proxy ('p') of one realm. Subclasses, one a scheme,
 * apply them to a request.
 */
abstract class HttpAuthInfo {

    /** 's' for a server, 'p' for a proxy. */
    char kind;
    /** The scheme: the TYPE_CODE of the subclass. */
    char type;
    String host;
    int port;
    String authRealm;

    HttpAuthInfo(char kind, char type, String host, int port, String authRealm) {
        this.kind = kind;
        this.type = type;
        this.host = host;
        this.port = port;
        this.authRealm = authRealm;
    }

    HttpAuthInfo(char kind, char type, URL url, String authRealm) {
        this(kind, type, url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), authRealm);
    }

    /**
     * Answers the challenge that parser holds by setting the authorization header on conn.
     * @return false if the challenge cannot be answered.
     */
    abstract boolean applyAuth(HttpConnection2 conn, HeaderParser parser);
}
