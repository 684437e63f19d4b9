/*
 * Presents an encrypted or plain connection as a java.net.Socket by routing data streams through
 * an SslConnection engine and socket options through an underlying socket. The four address
 * constructors connect through super and use this object as that underlying socket, while the
 * wrapping constructor adopts an already connected socket. init must run before any stream or
 * state call, because it creates the engine: HandshakeProcessor when secure is true, otherwise
 * SocketConnection. The engine reaches the wire through rawInput, rawOutput and closeUnderlying,
 * since the public stream getters here return the engine's own streams.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SslSocket extends Socket {
    public static final boolean FLAG_OFF = false;
    public static final boolean FLAG_ON = true;
    /**
     * Caller context taken from the constructor and only handed back by getCorrelator.
     */
    Object correlator;
    private SslConnection engine;
    /**
     * Set to this object by the connecting constructors, or to the socket handed to the wrapping
     * constructor; while KeyStoreError.controlFlag is clear the option getters and setters call
     * super when it is this and the socket itself otherwise.
     */
    private Socket plainSocket;
    private boolean secure;
    /**
     * Timeout the caller asked for; the socket itself runs with 500 ms after init until
     * closeUnderlying(true) puts savedTimeout back.
     */
    int soTimeout;
    int savedTimeout;
    private boolean strict;

    /**
     * A null configuration fails with KeyStoreError(1) before any field is set, so no engine
     * exists afterwards.
     */
    private void init(Socket socket, boolean terminal, SessionCache cfg, boolean secure, int port, Object ctx) throws IOException, KeyStoreError {
        if (cfg == null) {
            throw new KeyStoreError(1);
        }
        this.secure = secure;
        // Must be assigned before getSoTimeout below, which reads from plainSocket and would
        // otherwise dereference null.
        this.plainSocket = socket;
        this.correlator = ctx;
        this.strict = cfg.sessionTicketsEnabled;
        this.savedTimeout = getSoTimeout();
        // setSoTimeout also writes soTimeout, so the next line overwrites it with the saved value:
        // for a caller timeout of 3000, the socket runs at 500 while soTimeout reads 3000.
        setSoTimeout(500);
        this.soTimeout = this.savedTimeout;
        // Both engines receive the negation of the configuration's sessionTicketsEnabled flag;
        // SocketConnection is the one also given the port.
        this.engine = !secure ? new SocketConnection(this, terminal, cfg, port, !this.strict) : new HandshakeProcessor(this, terminal, cfg, !this.strict);
    }

    // Restores the saved timeout when flag is set, otherwise closes the underlying socket
    final void closeUnderlying(boolean flag) throws IOException {
        if (flag) {
            setSoTimeout(this.savedTimeout);
            return;
        }
        Socket socket = this;
        if (!KeyStoreError.controlFlag) {
            if (!KeyStoreError.controlFlag && socket == this.plainSocket) {
                super.close();
                return;
            }
            socket = this.plainSocket;
        }
        socket.close();
    }

    /**
     * super.getOutputStream is needed because the overridden getOutputStream returns the engine's
     * stream, so the engine would otherwise receive its own stream as the raw connection.
     */
    final OutputStream rawOutput() throws IOException {
        Socket socket = this;
        if (!KeyStoreError.controlFlag) {
            if (!KeyStoreError.controlFlag && socket == this.plainSocket) {
                return super.getOutputStream();
            }
            socket = this.plainSocket;
        }
        return socket.getOutputStream();
    }

    /**
     * Mirrors rawOutput for the input direction, for the same reason.
     */
    final InputStream rawInput() throws IOException {
        Socket socket = this;
        if (!KeyStoreError.controlFlag) {
            if (!KeyStoreError.controlFlag && socket == this.plainSocket) {
                return super.getInputStream();
            }
            socket = this.plainSocket;
        }
        return socket.getInputStream();
    }

    /**
     * Connects through super first, so plainSocket becomes this and the remote port passed to init
     * is the one given here.
     */
    public SslSocket(String host, int port, SessionCache cfg, boolean secure, Object ctx) throws UnknownHostException, IOException, SslException {
        super(host, port);
        init(this, false, cfg, secure, port, ctx);
    }

    public SslSocket(InetAddress address, int port, SessionCache cfg, boolean secure, Object ctx) throws IOException, UnknownHostException, SslException {
        super(address, port);
        init(this, false, cfg, secure, port, ctx);
    }

    public SslSocket(String host, int port, InetAddress localAddress, int localPort, SessionCache cfg, boolean secure, Object ctx) throws IOException, UnknownHostException, SslException {
        super(host, port, localAddress, localPort);
        init(this, false, cfg, secure, port, ctx);
    }

    public SslSocket(InetAddress address, int port, InetAddress localAddress, int localPort, SessionCache cfg, boolean secure, Object ctx) throws IOException, UnknownHostException, SslException {
        super(address, port, localAddress, localPort);
        init(this, false, cfg, secure, port, ctx);
    }

    /**
     * The superclass part is never connected here; every option call and stream goes to the given
     * socket, and its remote port is what the engine receives.
     */
    public SslSocket(Socket socket, boolean terminal, SessionCache cfg, boolean secure, Object ctx) throws IOException, SslException {
        init(socket, terminal, cfg, secure, socket.getPort(), ctx);
    }

    /**
     * Rejects null the same way init does, then hands the new configuration to the engine's
     * reader.
     */
    public void setParameters(SessionCache cfg) throws IOException {
        if (cfg == null) {
            throw new KeyStoreError(1);
        }
        this.engine.reader.renegotiate(cfg);
    }

    /**
     * In STATE_ERROR the engine is bypassed and the underlying socket is closed directly; in any
     * other state the engine's closeConnection is left to do the closing.
     */
    public void close() throws IOException {
        SslConnection cnn = this.engine;
        if (!KeyStoreError.controlFlag) {
            if (cnn.state == SslConnection.STATE_ERROR) {
                Socket socket = this.plainSocket;
                if (!KeyStoreError.controlFlag) {
                    if (socket == this) {
                        super.close();
                        return;
                    }
                    socket = this.plainSocket;
                }
                socket.close();
                return;
            }
            cnn = this.engine;
        }
        cnn.closeConnection();
    }

    public OutputStream getOutputStream() throws IOException {
        return this.engine.getOutputStream();
    }

    public InputStream getInputStream() throws IOException {
        return this.engine.getInputStream();
    }

    public boolean isSecure() {
        return this.secure;
    }

    public InetAddress getInetAddress() {
        Socket socket = this.plainSocket;
        if (!KeyStoreError.controlFlag) {
            if ((!KeyStoreError.controlFlag) && socket == this) {
                return super.getInetAddress();
            }
            socket = this.plainSocket;
        }
        return socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        Socket socket = this.plainSocket;
        if (!KeyStoreError.controlFlag) {
            if ((!KeyStoreError.controlFlag) && socket == this) {
                return super.getLocalAddress();
            }
            socket = this.plainSocket;
        }
        return socket.getLocalAddress();
    }

    public int getPort() {
        Socket socket = this.plainSocket;
        if (!KeyStoreError.controlFlag) {
            if ((!KeyStoreError.controlFlag) && socket == this) {
                return super.getPort();
            }
            socket = this.plainSocket;
        }
        return socket.getPort();
    }

    public int getLocalPort() {
        Socket socket = this.plainSocket;
        if (!KeyStoreError.controlFlag) {
            if ((!KeyStoreError.controlFlag) && socket == this) {
                return super.getLocalPort();
            }
            socket = this.plainSocket;
        }
        return socket.getLocalPort();
    }

    /**
     * Synchronized together with getSoTimeout; the value is recorded in soTimeout after the
     * underlying call succeeds, so a SocketException leaves the field unchanged.
     */
    public synchronized void setSoTimeout(int i) throws SocketException {
        Socket socket = this.plainSocket;
        if (!KeyStoreError.controlFlag && socket == this) {
            super.setSoTimeout(i);
        } else {
            socket.setSoTimeout(i);
        }
        this.soTimeout = i;
    }

    /**
     * Reads the live value from the underlying socket rather than the soTimeout field, so between
     * init and closeUnderlying(true) it returns 500.
     */
    public synchronized int getSoTimeout() throws SocketException {
        Socket socket = this.plainSocket;
        if (!KeyStoreError.controlFlag) {
            if ((!KeyStoreError.controlFlag) && socket == this) {
                return super.getSoTimeout();
            }
            socket = this.plainSocket;
        }
        return socket.getSoTimeout();
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        Socket socket = this.plainSocket;
        if (!KeyStoreError.controlFlag) {
            if ((!KeyStoreError.controlFlag) && socket == this) {
                super.setSoLinger(on, linger);
                return;
            }
            socket = this.plainSocket;
        }
        socket.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException {
        Socket socket = this.plainSocket;
        if (!KeyStoreError.controlFlag) {
            if ((!KeyStoreError.controlFlag) && socket == this) {
                return super.getSoLinger();
            }
            socket = this.plainSocket;
        }
        return socket.getSoLinger();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        Socket socket = this.plainSocket;
        if (!KeyStoreError.controlFlag) {
            if ((!KeyStoreError.controlFlag) && socket == this) {
                super.setTcpNoDelay(on);
                return;
            }
            socket = this.plainSocket;
        }
        socket.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
        Socket socket = this.plainSocket;
        if (!KeyStoreError.controlFlag) {
            if ((!KeyStoreError.controlFlag) && socket == this) {
                return super.getTcpNoDelay();
            }
            socket = this.plainSocket;
        }
        return socket.getTcpNoDelay();
    }

    /**
     * Prefixes the underlying socket's text with a decoded string; for the connecting constructors
     * that text comes from super.toString, as calling toString on this would recurse.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(decode(""));
        Socket socket = this.plainSocket;
        String text;
        if (!KeyStoreError.controlFlag && socket == this) {
            text = super.toString();
        } else {
            text = socket.toString();
        }
        return buffer.append(text).append("").toString();
    }

    /**
     * Returns whatever session the engine currently reports as pending; unlike getSslInput, no
     * check of the error state is made here or in getSslOutput.
     */
    public PooledSession getSession() {
        return this.engine.getPendingSession();
    }

    /**
     * While KeyStoreError.controlFlag is clear, an engine in STATE_ERROR gets a fixed decoded
     * name; otherwise the pending session's serviceId is narrowed to short and named through
     * SessionCache.nameOf.
     */
    public String getStateName() {
        int value = this.engine.state;
        if (!KeyStoreError.controlFlag) {
            if (value == SslConnection.STATE_ERROR) {
                return decode("");
            }
            value = this.engine.getPendingSession().serviceId;
        }
        return SessionCache.nameOf((short) value);
    }

    public String describe() {
        return decode("");
    }

    public SignerBase getSslOutput() {
        return this.engine.getPendingSession().out;
    }

    /**
     * Returns null in STATE_ERROR instead of asking the engine for a session.
     */
    public SignerBase getSslInput() {
        SslConnection cnn = this.engine;
        if (!KeyStoreError.controlFlag) {
            if (cnn.state == SslConnection.STATE_ERROR) {
                return null;
            }
            cnn = this.engine;
        }
        return cnn.getPendingSession().in;
    }

    public Object getCorrelator() {
        return this.correlator;
    }

    // XOR-decodes an obfuscated string with a repeating five-value key
    private static String decode(String str) {
        // Same two-pass loop as SslException.decode but with its own key values, so text built for
        // one class only reads correctly through that class's decode; character i takes the key
        // chosen by i % 5, index 6 using the case-1 key.
        char[] chars = str.toCharArray();
        int length = chars.length;
        int i = 0;
        boolean check = true;
        while (true) {
            if (check) {
                if (i >= length) {
                    return new String(chars);
                }
                check = false;
                continue;
            }
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
            check = true;
        }
    }
}
