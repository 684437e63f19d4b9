package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;

import com.ibm.net.ssl.www.protocol.https.MessageHeader;

/**
 * An HTTP URL connection over an HttpConnection, which subclasses open in connect(). It writes
 * the request with its body, reads the reply, opens the tunnel through a proxy, and answers a
 * 401 or 407 challenge once with the AuthInfo class of its scheme.
 */
public abstract class HttpConnection2 extends HttpURLConnection {

    protected HttpConnection httpConnection;

    /* The headers of the request being written: the request, or the CONNECT of the tunnel. */
    private MessageHeader requests = new MessageHeader();
    private MessageHeader responses;
    private SocketConnection poster;
    private InputStream inputStream;
    private boolean tunnelled;

    protected HttpConnection2(URL url, HttpHandler handler) throws IOException {
        super(url);
    }

    /**
     * Sets a header of the request being written.
     */
    public void setHeader(String key, String value) {
        requests.set(key, value);
    }

    public void setRequestProperty(String key, String value) {
        super.setRequestProperty(key, value);
        requests.set(key, value);
    }

    /**
     * The request body; it is sent with the request, by getInputStream.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
        if (!doOutput)
            throw new ProtocolException("output is not enabled: call setDoOutput(true)");
        if (method.equals("GET"))
            method = "POST";
        if (poster == null)
            poster = new SocketConnection();
        return poster;
    }

    /**
     * Sends the request and returns the body of the reply.
     */
    public synchronized InputStream getInputStream() throws IOException {
        if (inputStream != null)
            return inputStream;
        connect();
        for (HttpAuthInfo auth = null;;) {
            URL u = getURL();
            requests.set(null, method + " " + httpConnection.getRequestFile() + " HTTP/1.1");
            requests.set("Host", u.getPort() == -1 ? u.getHost() : u.getHost() + ":" + u.getPort());
            if (poster != null)
                requests.set("Content-Length", String.valueOf(poster.size()));
            httpConnection.writeRequest(requests, poster);
            responses = new MessageHeader();
            httpConnection.readResponse(responses, new HttpResponseHandler());
            if (status(responses) != HTTP_UNAUTHORIZED || auth != null || (auth = authenticate(responses, false)) == null)
                break;
            reopen();
        }
        inputStream = httpConnection.getResponseStream();
        // a kept-alive reply without a body stream has no body: the connection is free again
        if (httpConnection.isKeepingAlive() && !(inputStream instanceof ContentLengthStream) && !(inputStream instanceof ChunkedStream)) {
            httpConnection.releaseConnection();
            inputStream = new ByteArrayInputStream(new byte[0]);
        }
        return inputStream;
    }

    /**
     * Opens the tunnel to the URL's server through the proxy that the connection's socket
     * reaches, answering a 407 challenge once.
     */
    protected void openSocket() throws IOException {
        if (httpConnection.getProxyHost() == null)
            return;     // the host is reached without the proxy
        URL u = getURL();
        String target = u.getHost() + ":" + (u.getPort() == -1 ? u.getDefaultPort() : u.getPort());
        MessageHeader request = requests;
        requests = new MessageHeader();
        try {
            for (HttpAuthInfo auth = null;;) {
                requests.set(null, "CONNECT " + target + " HTTP/1.1");
                requests.set("Host", target);
                httpConnection.setRequestHandler(requests);
                MessageHeader reply = new MessageHeader();
                httpConnection.readResponse(reply, new HttpResponseHandler());
                int code = status(reply);
                if (code == HTTP_OK) {
                    tunnelled = true;
                    return;
                }
                if (code != HTTP_PROXY_AUTH || auth != null || (auth = authenticate(reply, true)) == null)
                    throw new IOException("Unable to tunnel through the proxy: " + reply.getValue(0));
                httpConnection.disconnect();
                httpConnection.connect();
            }
        } finally {
            requests = request;
        }
    }

    /* Answers the challenge of the reply with the AuthInfo class of its scheme; null if none can. */
    private HttpAuthInfo authenticate(MessageHeader reply, boolean proxy) {
        String challenge = reply.findValue(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
        if (challenge == null)
            return null;
        HeaderParser parser = new HeaderParser(challenge);
        String scheme = parser.getName(0);
        String realm = parser.getParameter("realm");
        URL u = getURL();
        PasswordAuthentication creds = Authenticator.requestPasswordAuthentication(
            proxy ? httpConnection.getProxyHost() : u.getHost(), null,
            proxy ? httpConnection.getProxyPort() : (u.getPort() == -1 ? u.getDefaultPort() : u.getPort()),
            u.getProtocol(), realm, scheme, u,
            proxy ? Authenticator.RequestorType.PROXY : Authenticator.RequestorType.SERVER);
        HttpAuthInfo auth = null;
        if (creds != null && "basic".equals(scheme))
            auth = new BasicAuthInfo(proxy, u, realm, creds);
        else if (creds != null && "digest".equals(scheme))
            auth = new DigestAuthInfo(proxy, u, realm, scheme, creds, new NonceState());
        return auth != null && auth.applyAuth(this, parser) ? auth : null;
    }

    /* A new socket for the connection, to the server or through the proxy again. */
    private void reopen() throws IOException {
        httpConnection.disconnect();
        httpConnection.reused = false;
        httpConnection.connect();
        if (tunnelled)
            openSocket();
        httpConnection.preConnect();
    }

    /* The status code of the reply's status line, or -1. */
    private static int status(MessageHeader reply) {
        try {
            String line = reply.getValue(0);
            int space = line.indexOf(' ');
            return Integer.parseInt(line.substring(space + 1, space + 4));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /* The reply headers, once the request is sent; none if it cannot be. */
    private MessageHeader replyHeaders() {
        try {
            getInputStream();
        } catch (IOException e) {
            return new MessageHeader();
        }
        return responses;
    }

    public String getHeaderField(String name) {
        return replyHeaders().findValue(name);
    }

    public String getHeaderField(int n) {
        return replyHeaders().getValue(n);
    }

    public String getHeaderFieldKey(int n) {
        return replyHeaders().getKey(n);
    }

    public boolean usingProxy() {
        return tunnelled;
    }

    /**
     * Closes the connection, unless it is kept alive for the next request.
     */
    public void disconnect() {
        if (httpConnection != null && !httpConnection.isKeepingAlive())
            httpConnection.disconnect();
    }
}
