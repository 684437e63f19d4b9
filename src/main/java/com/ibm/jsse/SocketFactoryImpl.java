package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Implements the SSL socket factory.
 */
public final class SocketFactoryImpl extends SSLSocketFactory {
    private SslParams params;

    /**
     * Public no-arg constructor using the default parameters.
     */
    public SocketFactoryImpl() {
        super();
        params = SslParams.getDefault();
    }

    /**
     * Creates a factory using the given parameters.
     */
    SocketFactoryImpl(SslParams params) {
        this.params = params;
    }

    /**
     * Returns the default set of cipher suites that will be used when first creating a stream socket.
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
     * Create a secure socket that has no connections established yet.
     */
    public Socket createSocket() {
        return new SSLSocketImpl(params);
    }

    /**
     * Create a secure socket tunneling through a regular socket.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return new SSLSocketImpl(s, host, port, params, autoClose);
    }

    /**
     * Create a client mode secure socket connected to the desired host/port.
     */
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return new SSLSocketImpl(host, port, params);
    }

    /**
     * Create a client mode secure socket; will implicitly connect to the desired host/port.
     */
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return new SSLSocketImpl(address, port, params);
    }

    /**
     * Create a client mode secure socket; will implicitly connect to the desired host/port.
     */
    public Socket createSocket(String host, int port, InetAddress us, int ourPort) throws IOException {
        return new SSLSocketImpl(host, port, us, ourPort, params);
    }

    /**
     * Create a client mode secure socket; will implicitly connect to the desired host/port.
     */
    public Socket createSocket(InetAddress address, int port, InetAddress us, int ourPort) throws IOException {
        return new SSLSocketImpl(address, port, us, ourPort, params);
    }
}
