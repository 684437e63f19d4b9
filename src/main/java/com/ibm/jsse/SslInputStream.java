/*
 * Defers the socket's engine until the stream is first read or queried, then forwards every call
 * to the engine's input stream.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;

/**
 * The input stream of an SSLSocketImpl; its first use starts the handshake.
 */
final class SslInputStream extends InputStream
{
    private final SSLSocketImpl socket;
    private InputStream in;

    SslInputStream (SSLSocketImpl socket)
    {
        this.socket = socket;
    }

    /**
     * Synchronized so that the first-use check and the assignment happen once, even when the first
     * reads run concurrently.
     */
    private synchronized InputStream stream () throws IOException
    {
        if (in == null) {
            socket.createEngine ();
            in = socket.engine.getInputStream ();
        }
        return in;
    }

    public int read () throws IOException
    {
        return stream ().read ();
    }

    public int read (byte[] b, int off, int len) throws IOException
    {
        return stream ().read (b, off, len);
    }

    public int available () throws IOException
    {
        return stream ().available ();
    }

    public void close () throws IOException
    {
        // Closes the whole socket, so the output side ends as well.
        socket.close ();
    }
}
