/*
 * Serves https URLs: the default port is 443, and each opened connection is an HttpsURLConnection2
 * given this handler, which carries an optional host and port that are null and -1 when unset.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class Handler extends HttpHandler {

    protected String host;
    protected int port;
    
    @Override
    protected int getDefaultPort() {
        return 443;
    }
    
    public Handler() {
        this.host = null;
        this.port = -1;
    }
    
    public Handler(String host, int port) {
        this.host = host;
        this.port = port;
    }
    
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new HttpsURLConnection2(url, this);
    }
}
