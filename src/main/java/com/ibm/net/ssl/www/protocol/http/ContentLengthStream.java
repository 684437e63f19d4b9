package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A reply body of known length on a kept-alive connection: once it is read, the connection goes
 * back to the keep-alive cache.
 */
class ContentLengthStream extends ResponseStream {

    private final HttpConnection connection;

    ContentLengthStream(InputStream in, HttpResponseHandler handler, HttpConnection connection) {
        super(in, handler);
        this.connection = connection;
    }

    protected void ended() {
        connection.releaseConnection();
    }

    /* A body closed before its end leaves bytes that would spoil the next reply. */
    public void close() throws IOException {
        if (handler.remaining() > 0)
            connection.disconnect();
    }
}
