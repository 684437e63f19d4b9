package com.ibm.net.ssl.www.protocol.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import com.ibm.net.ssl.www.protocol.https.MessageHeader;

/**
 * A reply body in the chunked transfer coding: chunks, each its size in hex on a line, its
 * bytes and a line end; the chunk of size 0 ends the body and is followed by trailer lines,
 * which join the reply headers. Then the connection goes back to the keep-alive cache.
 */
class ChunkedStream extends InputStream {

    private final InputStream in;
    private final HttpConnection connection;
    private final MessageHeader headers;
    private int left;
    private boolean started;
    private boolean ended;

    ChunkedStream(InputStream in, HttpConnection connection, MessageHeader headers) {
        this.in = in;
        this.connection = connection;
        this.headers = headers;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (left == 0 && !ended)
            nextChunk();
        if (ended)
            return -1;
        int n = in.read(b, off, Math.min(len, left));
        if (n < 0)
            throw new EOFException("reply ended inside a chunk");
        left -= n;
        return n;
    }

    private void nextChunk() throws IOException {
        if (started)
            MessageHeader.readLine(in);     // the line end after the chunk's bytes
        started = true;
        String line = MessageHeader.readLine(in);
        if (line == null)
            throw new EOFException("reply ended before its last chunk");
        int extension = line.indexOf(';');
        try {
            left = Integer.parseInt((extension < 0 ? line : line.substring(0, extension)).trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException("bad chunk size: " + line);
        }
        if (left == 0) {
            headers.parseHeader(in);
            ended = true;
            connection.releaseConnection();
        }
    }

    public int available() throws IOException {
        return ended ? 0 : Math.min(left, in.available());
    }

    /* A body closed before its end leaves bytes that would spoil the next reply. */
    public void close() throws IOException {
        if (!ended)
            connection.disconnect();
    }
}
