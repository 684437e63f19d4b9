package com.ibm.sslite.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

import com.ibm.sslite.SessionCache;
import com.ibm.sslite.SslSocket;

/**
 * The connection of an https client over the engine's sockets: the socket to the server and
 * its two streams.
 */
public class SSLNetworkClient {

    /**
     * The engine settings (keys, trust, suites, sessions) of every client socket. An
     * application sets it before the first request.
     */
    public static SessionCache sessionCache;

    protected Socket serverSocket;
    public PrintStream serverOutput;
    public InputStream serverInput;

    /**
     * An engine socket to the server.
     */
    protected Socket doConnect(String server, int port) throws IOException {
        return new SslSocket(server, port, sessionCache, false, this);
    }

    /**
     * An engine socket over the tunnel that a proxy opened on the socket.
     */
    protected Socket doConnect(Socket tunnel) throws IOException {
        return new SslSocket(tunnel, false, sessionCache, false, this);
    }

    /**
     * A plain socket to the proxy, for the tunnel.
     */
    protected Socket doConnectProxy(String proxyHost, int proxyPort) throws IOException {
        return new Socket(proxyHost, proxyPort);
    }
}
