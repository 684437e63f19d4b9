package com.ibm.sslite.https;

import java.net.URL;

/**
 * Source of credentials. HttpsClient checks schemeSupported("basic") before proxyAuthString, and a
 * null answer ends proxy authentication.
 */
public interface HttpsAuthenticator {
    boolean schemeSupported(String scheme/*basic | digest*/);

    /**
     * Returns the Authorization header value
     * @param url
     * @param scheme currently only 'basic'
     * @param authenticationHeader
     * @return authorization header
     */
    String authString(URL url, String scheme, String authenticationHeader);

    /**
     * Returns the Proxy-Authorization header value
     * @param url
     * @param scheme currently only 'basic'
     * @param retry how many times we have retried
     * @return authorization header
     */
    String proxyAuthString(URL url, String scheme, int retry);
}
