package com.ibm.sslite.https;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ibm.net.ssl.www.protocol.http.HttpResponseHandler;
import com.ibm.net.ssl.www.protocol.http.ResponseStream;

/**
 * A reply body of known length on a kept-alive client: once it is read, HttpsClient.finished
 * hands the client back to the cache.
 */
class KeepAliveStream extends ResponseStream {
    private final HttpsClient client;
    private boolean hurried;

    KeepAliveStream(InputStream in, HttpResponseHandler handler, HttpsClient client) {
        super(in, handler);
        this.client = client;
    }

    protected void ended() {
        if (!hurried)
            HttpsClient.finished(client);
    }

    /**
     * Reads the rest of the body into memory when all of it has arrived, so that the client can
     * serve another request.
     * @return true if it did, and the client may go back to the cache.
     */
    boolean hurry() {
        try {
            int left = handler.remaining();
            if (hurried || left <= 0 || in.available() < left)
                return false;
            byte[] rest = new byte[left];
            new DataInputStream(in).readFully(rest);
            in = new ByteArrayInputStream(rest);
            hurried = true;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /* A body closed before its end leaves bytes that would spoil the next reply. */
    public void close() throws IOException {
        if (handler.remaining() > 0 && !hurried)
            client.closeServer();
    }
}
