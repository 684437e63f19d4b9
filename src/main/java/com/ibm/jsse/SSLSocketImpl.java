/*
 * Presents a JSSE SSLSocket over a plain Socket, handing all TLS work to a
 * com.ibm.sslite.SslSocket engine that is created lazily. Cipher suites, protocols and client-auth
 * settings live in the SslParams object; the engine is built from the raw socket, that config and
 * the socket's role on the first startHandshake or getSession. The engine also receives this
 * object, and updateSession looks up the session in the client or server cache and fires handshake
 * events to registered listeners. Timeouts and close go to the engine once it exists and to the
 * raw socket before that, while the other socket options always go to the raw socket.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

// Referenced classes of package com.ibm.jsse:
//            SslParams, SessionCache, AbstractSslContext

final class SSLSocketImpl extends SSLSocket
{

    /**
     * Null until createEngine succeeds; several methods branch on that.
     */
    com.ibm.sslite.SslSocket engine;
    Socket rawSocket;
    private SslParams config;
    private SslInputStream inputStream;
    private SslOutputStream outputStream;
    /**
     * Null while no listener is registered, which lets updateSession skip event creation.
     */
    private Vector handshakeListeners;
    boolean useClientMode;
    boolean enableSessionCreation;
    boolean autoClose;
    SessionImpl session;
    static final byte STATE_NEW = 0;
    static final byte STATE_HANDSHAKING = 1;
    static final byte STATE_CLOSED = 2;
    private byte state;
    /**
     * Holds text for TLS alert codes, indexed by code minus one; a null slot means that code has
     * no text. Alert 10 reads index 9.
     */
    static final String alertDescriptions[] = {
        null, null, null, null, null, null, null, null, null,
        decryptString(""), null, null, null, null, null, null, null, null, null,
        decryptString(""), decryptString(""),
        decryptString(""), null, null, null, null, null, null, null,
        decryptString(""), null, null, null, null, null, null, null,
        null, null, decryptString(""), decryptString(""),
        decryptString(""),
        decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""), decryptString(""),
        decryptString(""), null, null, null, null, null, null, null, null,
        decryptString(""), null, null, null, null, null, null, null, null, null,
        decryptString(""),
        decryptString(""), null, null, null, null, null, null,
        null, null, decryptString(""), null, null, null, null, null, null, null, null, null,
        decryptString("")
    };

    /**
     * Reuses the cached session while the engine still reports the same connection; otherwise it
     * fetches from the client or server cache according to the role. One event object is shared by
     * all listeners, who are called in registration order, and the method returns true.
     */
    boolean updateSession(com.ibm.sslite.PooledSession connection)
    {
        boolean flag = AbstractSslContext.enabled;
        if(flag)
            session = config.serverSessionCache.getOrCreateSession(connection, config);
        else if(session == null || session.connection != connection)
            session = useClientMode ? config.clientSessionCache.getOrCreateSession(connection, config) : config.serverSessionCache.getOrCreateSession(connection, config);
        if(!flag && handshakeListeners == null)
            return true;
        int count = handshakeListeners.size();
        if(flag)
            return (count & 1) != 0;
        if(count > 0)
        {
            HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
            int j = 0;
            do
                ((HandshakeCompletedListener)handshakeListeners.elementAt(j)).handshakeCompleted(event);
            while(++j < count);
        }
        return true;
    }

    /**
     * Wraps an already-connected socket with an explicit role and session-creation setting;
     * autoClose stays true.
     */
    SSLSocketImpl(Socket socket, SslParams params, boolean clientMode, boolean sessionCreation)
        throws IOException
    {
        super();
        useClientMode = true;
        enableSessionCreation = true;
        autoClose = true;
        rawSocket = socket;
        config = params;
        useClientMode = clientMode;
        enableSessionCreation = sessionCreation;
    }

    /**
     * Keeps the default client role and takes autoClose from the argument.
     */
    SSLSocketImpl(Socket socket, String host, int port, SslParams params, boolean autoCloseSocket)
        throws IOException
    {
        super();
        useClientMode = true;
        enableSessionCreation = true;
        autoClose = true;
        rawSocket = socket;
        config = params;
        autoClose = autoCloseSocket;
    }

    /**
     * The Socket constructor connects at once, so an unknown host or a refused connection throws
     * before config is set.
     */
    SSLSocketImpl(String host, int port, SslParams params)
        throws IOException, UnknownHostException
    {
        super();
        useClientMode = true;
        enableSessionCreation = true;
        autoClose = true;
        rawSocket = new Socket(host, port);
        config = params;
    }

    SSLSocketImpl(InetAddress address, int port, SslParams params)
        throws IOException, UnknownHostException
    {
        super();
        useClientMode = true;
        enableSessionCreation = true;
        autoClose = true;
        rawSocket = new Socket(address, port);
        config = params;
    }

    SSLSocketImpl(String host, int port, InetAddress localAddress, int localPort, SslParams params)
        throws IOException, UnknownHostException
    {
        super();
        useClientMode = true;
        enableSessionCreation = true;
        autoClose = true;
        rawSocket = new Socket(host, port, localAddress, localPort);
        config = params;
    }

    /**
     * Binds locally to localAddress and localPort before connecting to the remote address.
     */
    SSLSocketImpl(InetAddress address, int port, InetAddress localAddress, int localPort, SslParams params)
        throws IOException, UnknownHostException
    {
        super();
        useClientMode = true;
        enableSessionCreation = true;
        autoClose = true;
        rawSocket = new Socket(address, port, localAddress, localPort);
        config = params;
    }

    /**
     * Leaves rawSocket null.
     */
    SSLSocketImpl(SslParams params)
    {
        super();
        useClientMode = true;
        enableSessionCreation = true;
        autoClose = true;
        config = params;
    }

    /**
     * Builds the engine once. Its second argument is !autoClose and its fourth is !useClientMode,
     * so both the role and the close behaviour are fixed here.
     */
    synchronized void createEngine()
        throws IOException
    {
        boolean flag = AbstractSslContext.enabled;
        if(flag || engine == null)
            try
            {
                engine = new com.ibm.sslite.SslSocket(rawSocket, !autoClose, config, !useClientMode, this);
            }
            catch(com.ibm.sslite.SslException sslexception)
            {
                // Reasons 1 and 2 become SSLHandshakeException. Alert 10 maps to
                // alertDescriptions[9]; an alert below 1 or beyond the table gets a fixed message.
                if(!flag && (sslexception.reason == 1 || sslexception.reason == 2))
                    throw new SSLHandshakeException(sslexception.alert < 1 || sslexception.alert > alertDescriptions.length ? decryptString("") : alertDescriptions[sslexception.alert - 1]);
                // Every other engine reason is reported as SSLProtocolException.
                if(sslexception.reason == (flag ? 1 : 4))
                    throw new SSLProtocolException(decryptString(""));
                else
                    throw new SSLProtocolException(decryptString(""));
            }
    }

    public synchronized void close()
        throws IOException
    {
        if(AbstractSslContext.enabled)
        {
            close();
            return;
        }
        // Once the engine exists it does the closing; the autoClose choice was already handed to
        // it at construction.
        if(engine != null)
        {
            engine.close();
            return;
        }
        // Before any engine exists, the raw socket is closed only when autoClose is set.
        if(autoClose)
            rawSocket.close();
    }

    public String[] getSupportedCipherSuites()
    {
        // Cipher suite and protocol settings go straight into config and are read when the engine
        // is created or when startHandshake calls setParameters.
        return config.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites()
    {
        return config.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String suites[])
    {
        config.setEnabledCipherSuites(suites);
    }

    public String[] getSupportedProtocols()
    {
        return config.getProtocols();
    }

    public String[] getEnabledProtocols()
    {
        return config.getProtocols();
    }

    public void setEnabledProtocols(String protocols[])
    {
        config.setEnabledProtocols(protocols);
    }

    public void setWantClientAuth(boolean want)
    {
        config.setWantClientAuth(want);
    }

    public boolean getWantClientAuth()
    {
        return config.getWantClientAuth();
    }

    /**
     * Forces the engine into existence but swallows any IOException, so the result may be null
     * after a failed handshake.
     */
    public synchronized SSLSession getSession()
    {
        try
        {
            createEngine();
        }
        catch(IOException ioexception) { }
        return session;
    }

    public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
    {
        // The Vector starts with capacity 1 and grows by 2; the same listener may be added twice
        // and will then be notified twice.
        if(!AbstractSslContext.enabled && handshakeListeners == null)
            handshakeListeners = new Vector(1, 2);
        handshakeListeners.addElement(listener);
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
    {
        // Removing a listener when none is registered, or one that was never added, throws
        // IllegalArgumentException.
        if(!AbstractSslContext.enabled && handshakeListeners == null)
            throw new IllegalArgumentException(decryptString(""));
        if(!handshakeListeners.removeElement(listener))
        {
            if(!AbstractSslContext.enabled)
                throw new IllegalArgumentException(decryptString(""));
        } else
        if(AbstractSslContext.enabled || handshakeListeners.isEmpty())
            handshakeListeners = null;
    }

    public synchronized void startHandshake()
        throws IOException
    {
        // The first call creates the engine; later calls push the current config to the existing
        // engine.
        if(!AbstractSslContext.enabled && engine == null)
        {
            createEngine();
        } else
        {
            engine.setParameters(config);
        }
    }

    public synchronized void setUseClientMode(boolean mode)
    {
        // The role cannot change after the engine is built, so later calls are silently ignored.
        if(AbstractSslContext.enabled || engine == null)
            useClientMode = mode;
    }

    public synchronized boolean getUseClientMode()
    {
        return useClientMode;
    }

    public synchronized void setNeedClientAuth(boolean need)
    {
        config.setNeedClientAuth(need);
    }

    public synchronized boolean getNeedClientAuth()
    {
        return config.getNeedClientAuth();
    }

    public synchronized void setEnableSessionCreation(boolean enable)
    {
        enableSessionCreation = enable;
    }

    public synchronized boolean getEnableSessionCreation()
    {
        return enableSessionCreation;
    }

    public synchronized InputStream getInputStream()
        throws IOException
    {
        // Each stream is created once around this socket and the same object is returned on later
        // calls.
        if(!AbstractSslContext.enabled && inputStream == null)
            inputStream = new SslInputStream(this);
        return inputStream;
    }

    public synchronized OutputStream getOutputStream()
        throws IOException
    {
        if(!AbstractSslContext.enabled && outputStream == null)
            outputStream = new SslOutputStream(this);
        return outputStream;
    }

    public synchronized void setSoTimeout(int timeout)
        throws SocketException
    {
        // Once the engine exists, the timeout goes to it rather than to the raw socket.
        if(AbstractSslContext.enabled || engine != null)
        {
            engine.setSoTimeout(timeout);
            return;
        }
        rawSocket.setSoTimeout(timeout);
    }

    public synchronized int getSoTimeout()
        throws SocketException
    {
        if(AbstractSslContext.enabled || engine != null)
            return engine.getSoTimeout();
        else
            return rawSocket.getSoTimeout();
    }

    public boolean getTcpNoDelay()
        throws SocketException
    {
        // This and the remaining options and addresses always come from rawSocket, so they throw
        // NullPointerException on a socket made with the config-only constructor.
        return rawSocket.getTcpNoDelay();
    }

    public void setTcpNoDelay(boolean flag)
        throws SocketException
    {
        rawSocket.setTcpNoDelay(flag);
    }

    public void setSoLinger(boolean flag, int i)
        throws SocketException
    {
        rawSocket.setSoLinger(flag, i);
    }

    public int getSoLinger()
        throws SocketException
    {
        return rawSocket.getSoLinger();
    }

    public InetAddress getInetAddress()
    {
        return rawSocket.getInetAddress();
    }

    public InetAddress getLocalAddress()
    {
        return rawSocket.getLocalAddress();
    }

    public int getPort()
    {
        return rawSocket.getPort();
    }

    public int getLocalPort()
    {
        return rawSocket.getLocalPort();
    }

    // Undoes the XOR obfuscation of string constants, keyed by position modulo 5.
    private static String decryptString(String s)
    {
        char ac[] = s.toCharArray();
        int i = 0;
        while (i < ac.length)
        {
            byte byte0;
            switch(i % 5)
            {
            default:
                byte0 = 113;
                break;

            case 0: // '\0'
                byte0 = 82;
                break;

            case 1: // '\001'
                byte0 = 29;
                break;

            case 2: // '\002'
                byte0 = 25;
                break;

            case 3: // '\003'
                byte0 = 108;
                break;
            }
            // The same XOR applied twice returns the input.
            ac[i] ^= byte0;
            i++;
        }
        return new String(ac);
    }
}
