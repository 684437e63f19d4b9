package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpConnection2;
import com.ibm.net.ssl.www.protocol.http.HttpHandler;

import java.io.IOException;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

/**
 * Base class of HTTPS connections. Subclasses supply the SSL socket factory
 * and the hostname verifier used to create the underlying
 * {@link SslHttpConnection SslHttpConnection}.
 */
public abstract class HttpsConnectionBase extends HttpConnection2
{
    /**
     * Create an https connection to the given URL.
     * @param url the URL to connect to.
     * @param handler the protocol handler.
     */
    protected HttpsConnectionBase(URL url, HttpHandler handler) throws IOException
    {
        super(url, handler);
    }
      
    /**
     * Return the SSL socket factory used for new connections.
     * @return the socket factory.
     */
    protected abstract SSLSocketFactory getSocketFactory() ;

    /**
     * Return the hostname verifier used for new connections.
     * @return the hostname verifier.
     */
    protected abstract HostnameVerifier getHostnameVerifier() ;

    /**
     * Establish a session with the given URL.
     * @param url the URL to connect to.
     * @exception IOException if the connection cannot be established.
     */
    public void establish(URL url) throws IOException
    {
        establish(url, false);
    }

    /**
     * Establish a session with the given URL, and prepare to make an HTTP
     * request.
     * @param url the URL to connect to.
     * @param useCache passed on to the connection lookup.
     * @exception IOException if the connection cannot be established.
     */
    public void establish(URL url, boolean useCache) throws IOException
    {
        //use getConnection to create a physical connection
        httpConnection = SslHttpConnection.getConnection( getSocketFactory(), url, getHostnameVerifier(), useCache);
        httpConnection.preConnect();
    }
    
    /**
     * Establish a connection through the given proxy.
     * @param url the URL to try.
     * @param proxyHost the proxy to connect through.
     * @param proxyPort the port of the proxy.
     * @exception IOException if the connection cannot be established.
     */
    public void connectToHost(URL url, String proxyHost, int proxyPort) throws IOException 
    {
        connectToHost( url, proxyHost, proxyPort, false);
    }

    /**
     * Establish a connection through the given proxy, unless already connected.
     * @param url the URL to try.
     * @param proxyHost the proxy to connect through.
     * @param proxyPort the port of the proxy.
     * @param useCache whether a kept-alive connection may be reused.
     * @exception IOException if the connection cannot be established.
     */
    public void connectToHost(URL url, String proxyHost, int proxyPort,
            boolean useCache) throws IOException {
        if (connected)
            return;
        // Check Security
        SecurityManager checkObject = System.getSecurityManager();
        if (checkObject != null) {
            checkObject.checkConnect(proxyHost, proxyPort);
        }

        httpConnection = SslHttpConnection.getConnection(
            getSocketFactory(), url, getHostnameVerifier(),
            proxyHost, proxyPort, useCache);
        connected = true;

        // open the socket unless the connection is already open
        if( ! httpConnection.isReused())
            openSocket();
        httpConnection.preConnect();
    }
    
    /**
     * Check to see if this HttpConnection has already been connected to the
     * HTTP server.
     * @return <code>true</code> if already connected; <code>false</code> if a connection
     * has not yet been established.
     */
    public boolean isConnected() {
        return connected;
    }
    
    /**
     * Set whether this HttpConnection has already been connected to the
     * HTTP server.
     * @param flag <code>true</code> connected; <code>false</code> a connection
     * has not yet been established.
     */
    public void setConnected( final boolean flag) {
        this.connected = flag;
    }
    
    /**
     * Establish a connection to the HTTPS server, unless already connected.
     */
    public void connect() throws IOException 
    {
        if( connected) return;
        establishDefault();
        if( ! httpConnection.isReused())  {
            //open the socket here if the connection asks for it
            if( ((SslHttpConnection)httpConnection).usesProxy2())
                openSocket(); 
        }
        httpConnection.preConnect();
    }
  
    /**
     * Create a connection to the URL with the default settings, unless
     * already connected.
     */
    protected void establishDefault() throws IOException 
    {
        if (connected)
            return;
        httpConnection = SslHttpConnection.getConnection(
            getSocketFactory(), url, getHostnameVerifier());

        connected = true;
    }

    /**
     * Return the cipher suite in use with this connection.
     * @return name of the cipher suite.
     * @exception IllegalStateException if there is no connection yet.
     */
    public String getCipherSuite() {
        if (httpConnection == null)
            throw new IllegalStateException(getText(""));
        return ((SslHttpConnection)httpConnection).getCipherSuite();
    }
    
    /**
     * Return the certificates sent to the server.
     * @exception IllegalStateException if there is no connection yet.
     */
    public Certificate[] getLocalCertificates() {
        if (httpConnection == null)
            throw new IllegalStateException(getText(""));
        return ((SslHttpConnection)httpConnection).getLocalCertificates();
    }

    /**
     * Return the certificates received from the server.
     * @return chain of certificates identifying the peer.
     * @exception IllegalStateException if there is no connection yet.
     */
    public Certificate[] getPeerCertificates() 
        throws SSLPeerUnverifiedException 
    {
        if (httpConnection == null)
            throw new IllegalStateException(getText(""));
        return ((SslHttpConnection)httpConnection).getPeerCertificates();
    }

    /**
     * Return the chain of X.509 certificates received from the server.
     * @return the chain of certificates identifying the peer.
     * @exception SSLPeerUnverifiedException if the peer is not verified.
     */
    public X509Certificate[] getPeerCertificateChain()
        throws SSLPeerUnverifiedException 
    {
        if (httpConnection == null)
            throw new IllegalStateException(getText(""));
        return ((SslHttpConnection)httpConnection).getPeerCertificateChain();
    }

    /**
     * Decodes an obfuscated string constant with a repeating XOR key.
     */
    private static String getText(String s) {
        char[] cs = s.toCharArray();
        int i = 0;
        while (i < cs.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 127;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        }
        return new String(cs);
    }
}
