/*
 * Defers the socket's engine until the stream is first written or flushed, then forwards every
 * call to the engine's output stream.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The output stream of an SSLSocketImpl; its first use starts the handshake.
 */
final class SslOutputStream extends OutputStream
{
    private final SSLSocketImpl socket;
    private OutputStream out;

    SslOutputStream (SSLSocketImpl socket)
    {
        this.socket = socket;
    }

    /**
     * Synchronized so that the first-use check and the assignment happen once, even when the first
     * writes run concurrently.
     */
    private synchronized OutputStream stream () throws IOException
    {
        if (out == null) {
            socket.createEngine ();
            out = socket.engine.getOutputStream ();
        }
        return out;
    }

    public void write (int b) throws IOException
    {
        stream ().write (b);
    }

    public void write (byte[] b, int off, int len) throws IOException
    {
        stream ().write (b, off, len);
    }

    public void flush () throws IOException
    {
        stream ().flush ();
    }

    public void close () throws IOException
    {
        // Closes the whole socket, so the input side ends as well.
        socket.close ();
    }
}
