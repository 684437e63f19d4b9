package com.ibm.sslite.https;

/**
 * Settings of the https client: the User-agent it sends and the source of credentials.
 */
public class HttpsURLConnection {
    /** The User-agent header value sent to a proxy. */
    public static String userAgent = "Java/" + System.getProperty("java.version");
    /** Where credentials come from; none until an application sets it. */
    public static HttpsAuthenticator defaultAuth;
}
