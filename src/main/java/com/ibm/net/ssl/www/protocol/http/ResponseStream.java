package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A reply body of known length: it ends where its HttpResponseHandler says, and counts what is
 * read there.
 */
public class ResponseStream extends InputStream {

    protected InputStream in;
    protected final HttpResponseHandler handler;

    public ResponseStream(InputStream in, HttpResponseHandler handler) {
        this.in = in;
        this.handler = handler;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int left = handler.remaining();
        if (left <= 0)
            return -1;
        int n = in.read(b, off, Math.min(len, left));
        if (n < 0) {
            // the connection ended before the body did
            ResourceCleaner.instance.release(handler);
            return -1;
        }
        handler.update(n);
        if (handler.remaining() == 0) {
            ResourceCleaner.instance.release(handler);
            ended();
        }
        return n;
    }

    public int available() throws IOException {
        return Math.min(in.available(), handler.remaining());
    }

    public void close() throws IOException {
        in.close();
    }

    /**
     * Called once the whole body has been read.
     */
    protected void ended() throws IOException {
    }
}
