package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

/**
 * Base of HttpConnection: the socket of a connection, the stream the request is written to and
 * the stream the reply is read from.
 */
public class ProtocolFlags {

    /** Zero: the code blocks guarded by this flag all run. */
    public static final int DISABLE_CODE_BLOCKS = 0;

    /** Character encoding of the request lines. */
    public static final String encoding = "ISO-8859-1";

    protected Socket socket;
    protected PrintStream out;
    protected InputStream in;

    /**
     * Opens the socket to the host and the request stream over it.
     */
    public void connectPlain(String host, int port) throws IOException {
        socket = createSocket(host, port);
        out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, encoding);
    }

    /**
     * Creates the socket; subclasses create other kinds.
     */
    protected Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }
}
