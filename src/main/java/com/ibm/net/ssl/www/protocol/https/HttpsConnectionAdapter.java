package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpHandler;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS connection that takes its SSL socket factory and hostname verifier
 * from an {@link HttpsURLConnection HttpsURLConnection}.
 */
class HttpsConnectionAdapter extends HttpsConnectionBase
{
    private HttpsURLConnection connection;
    /**
     * Create an https connection to the given URL.
     * @param url the URL to connect to.
     * @param handler the protocol handler.
     * @param connection the connection supplying the SSL settings.
     */
    HttpsConnectionAdapter( URL url, HttpHandler handler, HttpsURLConnection connection) throws IOException{
        super( url, handler);
        this.connection = connection;
    }
    
    /**
     * Return the SSL socket factory of the wrapped connection.
     * @return the socket factory.
     */
    protected SSLSocketFactory getSocketFactory(){
        return connection.getSSLSocketFactory();
    }
    
    protected HostnameVerifier getHostnameVerifier(){
        return connection.getHostnameVerifier();
    }

}
