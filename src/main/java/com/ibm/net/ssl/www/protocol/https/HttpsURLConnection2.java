/*
 * Serves an https URL through a javax.net.ssl.HttpsURLConnection. Each method it overrides hands
 * the call to a single HttpsConnectionAdapter built in the constructor. That adapter receives this
 * connection, so it works with the socket factory and hostname verifier set here. Only connect is
 * changed inside the adapter: it picks the route from the Handler's host, and on failure it drops
 * the half-open connection before rethrowing.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * The connection that Handler opens: a javax.net.ssl.HttpsURLConnection whose work an
 * HttpsConnectionAdapter does with this connection's socket factory and hostname verifier.
 * A proxy given to the Handler is reached through a tunnel.
 */
public class HttpsURLConnection2 extends HttpsURLConnection {

    private final HttpsConnectionBase delegate;

    HttpsURLConnection2(URL url, Handler handler) throws IOException {
        super(url);
        // The anonymous subclass reaches the adapter's httpConnection field and setConnected, and
        // it captures the constructor's url and handler arguments.
        delegate = new HttpsConnectionAdapter(url, handler, this) {
            public void connect() throws IOException {
                try {
                    // When the Handler has no host, the adapter's own connect runs. Otherwise the
                    // socket goes to handler.host at handler.port.
                    if (handler.host == null)
                        super.connect();
                    else
                        connectToHost(url, handler.host, handler.port);
                } catch (IOException e) {
                    // a connection that did not reach TLS carries no request: the next use connects again
                    if (httpConnection != null)
                        httpConnection.disconnect();
                    setConnected(false);
                    // The original IOException is rethrown after the cleanup, so the caller sees
                    // the real cause.
                    throw e;
                }
            }
        };
    }

    public void connect() throws IOException {
        delegate.connect();
    }

    public void disconnect() {
        delegate.disconnect();
    }

    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    public void setRequestMethod(String method) throws ProtocolException {
        // The adapter holds the request method; the inherited method field of this object is left
        // unchanged.
        delegate.setRequestMethod(method);
    }

    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    public void setRequestProperty(String key, String value) {
        delegate.setRequestProperty(key, value);
    }

    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    public void setDoOutput(boolean doOutput) {
        delegate.setDoOutput(doOutput);
    }

    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    public InputStream getInputStream() throws IOException {
        return delegate.getInputStream();
    }

    public String getHeaderField(String name) {
        return delegate.getHeaderField(name);
    }

    public String getHeaderField(int n) {
        return delegate.getHeaderField(n);
    }

    public String getHeaderFieldKey(int n) {
        return delegate.getHeaderFieldKey(n);
    }

    public String getCipherSuite() {
        return delegate.getCipherSuite();
    }

    public Certificate[] getLocalCertificates() {
        return delegate.getLocalCertificates();
    }

    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        // The standard getServerCertificates maps to the adapter's getPeerCertificates, and any
        // SSLPeerUnverifiedException passes through unchanged.
        return delegate.getPeerCertificates();
    }
}
