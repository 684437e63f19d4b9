package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Implements the SSL server socket factory.
 */
public final class ServerSocketFactoryImpl extends SSLServerSocketFactory {
    /**
     * Default connection backlog.
     */
    public static final int DEFAULT_BACKLOG = 50;

    private SslParams params;

    /**
     * Public no-arg constructor using the default parameters.
     */
    public ServerSocketFactoryImpl() {
        super();
        params = SslParams.getDefault();
    }

    /**
     * Creates a factory using the given parameters.
     */
    ServerSocketFactoryImpl(SslParams params) {
        this.params = params;
    }

    /**
     * Returns the default set of cipher suites that will be used when first creating a server socket.
     */
    public String[] getDefaultCipherSuites() {
        return params.getDefaultCipherSuites();
    }

    /**
     * Returns the complete set of cipher suites supported by this factory (all of which can be enabled).
     */
    public String[] getSupportedCipherSuites() {
        return params.getSupportedCipherSuites();
    }

    /**
     * Create a passive mode server SSL socket using this factory's default parameters and the default backlog.
     */
    public ServerSocket createServerSocket(int port) throws IOException {
        return new SslServerSocket(port, DEFAULT_BACKLOG, params);
    }

    /**
     * Create a passive mode server SSL socket using this factory's default parameters.
     */
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new SslServerSocket(port, backlog, params);
    }

    /**
     * Create a passive mode server SSL socket using this factory's default parameters.
     */
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
        return new SslServerSocket(port, backlog, ifAddress, params);
    }
}
