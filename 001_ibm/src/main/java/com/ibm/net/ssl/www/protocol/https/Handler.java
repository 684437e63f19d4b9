package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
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

    /**
     * A connection through the given proxy: an HTTP proxy is reached through a tunnel, as the
     * proxy of a Handler made with its host and port is.
     */
    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        switch (proxy.type()) {
            case DIRECT:
                return openConnection(url);
            case HTTP:
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                return new HttpsURLConnection2(url, new Handler(address.getHostString(), address.getPort()));
            default:
                throw new IllegalArgumentException("not an HTTP proxy: " + proxy);
        }
    }
}
