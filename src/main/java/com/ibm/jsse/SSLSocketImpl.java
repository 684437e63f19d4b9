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

    com.ibm.sslite.SslSocket engine;
    Socket rawSocket;
    private SslParams config;
    private SslInputStream inputStream;
    private SslOutputStream outputStream;
    private Vector handshakeListeners;
    boolean useClientMode;
    boolean enableSessionCreation;
    boolean autoClose;
    SessionImpl session;
    static final byte STATE_NEW = 0;
    static final byte STATE_HANDSHAKING = 1;
    static final byte STATE_CLOSED = 2;
    private byte state;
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

    boolean updateSession(com.ibm.sslite.PooledSession pooledsession)
    {
        boolean flag = AbstractSslContext.enabled;
        if(flag)
            session = config.serverSessionCache.getOrCreateSession(pooledsession, config);
        else if(session == null || session.connection != pooledsession)
            session = useClientMode ? config.clientSessionCache.getOrCreateSession(pooledsession, config) : config.serverSessionCache.getOrCreateSession(pooledsession, config);
        if(!flag && handshakeListeners == null)
            return true;
        int i = handshakeListeners.size();
        if(flag)
            return (i & 1) != 0;
        if(i > 0)
        {
            HandshakeCompletedEvent handshakecompletedevent = new HandshakeCompletedEvent(this, session);
            int j = 0;
            do
                ((HandshakeCompletedListener)handshakeListeners.elementAt(j)).handshakeCompleted(handshakecompletedevent);
            while(++j < i);
        }
        return true;
    }

    SSLSocketImpl(Socket socket, SslParams sslparams, boolean flag, boolean flag1)
        throws IOException
    {
        super();
        useClientMode = true;
        enableSessionCreation = true;
        autoClose = true;
        rawSocket = socket;
        config = sslparams;
        useClientMode = flag;
        enableSessionCreation = flag1;
    }

    SSLSocketImpl(Socket socket, String s, int i, SslParams sslparams, boolean flag)
        throws IOException
    {
        super();
        useClientMode = true;
        enableSessionCreation = true;
        autoClose = true;
        rawSocket = socket;
        config = sslparams;
        autoClose = flag;
    }

    SSLSocketImpl(String s, int i, SslParams sslparams)
        throws IOException, UnknownHostException
    {
        super();
        useClientMode = true;
        enableSessionCreation = true;
        autoClose = true;
        rawSocket = new Socket(s, i);
        config = sslparams;
    }

    SSLSocketImpl(InetAddress inetaddress, int i, SslParams sslparams)
        throws IOException, UnknownHostException
    {
        super();
        useClientMode = true;
        enableSessionCreation = true;
        autoClose = true;
        rawSocket = new Socket(inetaddress, i);
        config = sslparams;
    }

    SSLSocketImpl(String s, int i, InetAddress inetaddress, int j, SslParams sslparams)
        throws IOException, UnknownHostException
    {
        super();
        useClientMode = true;
        enableSessionCreation = true;
        autoClose = true;
        rawSocket = new Socket(s, i, inetaddress, j);
        config = sslparams;
    }

    SSLSocketImpl(InetAddress inetaddress, int i, InetAddress inetaddress1, int j, SslParams sslparams)
        throws IOException, UnknownHostException
    {
        super();
        useClientMode = true;
        enableSessionCreation = true;
        autoClose = true;
        rawSocket = new Socket(inetaddress, i, inetaddress1, j);
        config = sslparams;
    }

    SSLSocketImpl(SslParams sslparams)
    {
        super();
        useClientMode = true;
        enableSessionCreation = true;
        autoClose = true;
        config = sslparams;
    }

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
                if(!flag && (sslexception.reason == 1 || sslexception.reason == 2))
                    throw new SSLHandshakeException(sslexception.alert < 1 || sslexception.alert > alertDescriptions.length ? decryptString("") : alertDescriptions[sslexception.alert - 1]);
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
        if(engine != null)
        {
            engine.close();
            return;
        }
        if(autoClose)
            rawSocket.close();
    }

    public String[] getSupportedCipherSuites()
    {
        return config.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites()
    {
        return config.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String as[])
    {
        config.setEnabledCipherSuites(as);
    }

    public String[] getSupportedProtocols()
    {
        return config.getProtocols();
    }

    public String[] getEnabledProtocols()
    {
        return config.getProtocols();
    }

    public void setEnabledProtocols(String as[])
    {
        config.setEnabledProtocols(as);
    }

    public void setWantClientAuth(boolean flag)
    {
        config.setWantClientAuth(flag);
    }

    public boolean getWantClientAuth()
    {
        return config.getWantClientAuth();
    }

    public synchronized SSLSession getSession()
    {
        try
        {
            createEngine();
        }
        catch(IOException ioexception) { }
        return session;
    }

    public void addHandshakeCompletedListener(HandshakeCompletedListener handshakecompletedlistener)
    {
        if(!AbstractSslContext.enabled && handshakeListeners == null)
            handshakeListeners = new Vector(1, 2);
        handshakeListeners.addElement(handshakecompletedlistener);
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener handshakecompletedlistener)
    {
        if(!AbstractSslContext.enabled && handshakeListeners == null)
            throw new IllegalArgumentException(decryptString(""));
        if(!handshakeListeners.removeElement(handshakecompletedlistener))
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
        if(!AbstractSslContext.enabled && engine == null)
        {
            createEngine();
        } else
        {
            engine.setParameters(config);
        }
    }

    public synchronized void setUseClientMode(boolean flag)
    {
        if(AbstractSslContext.enabled || engine == null)
            useClientMode = flag;
    }

    public synchronized boolean getUseClientMode()
    {
        return useClientMode;
    }

    public synchronized void setNeedClientAuth(boolean flag)
    {
        config.setNeedClientAuth(flag);
    }

    public synchronized boolean getNeedClientAuth()
    {
        return config.getNeedClientAuth();
    }

    public synchronized void setEnableSessionCreation(boolean flag)
    {
        enableSessionCreation = flag;
    }

    public synchronized boolean getEnableSessionCreation()
    {
        return enableSessionCreation;
    }

    public synchronized InputStream getInputStream()
        throws IOException
    {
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

    public synchronized void setSoTimeout(int i)
        throws SocketException
    {
        if(AbstractSslContext.enabled || engine != null)
        {
            engine.setSoTimeout(i);
            return;
        }
        rawSocket.setSoTimeout(i);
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
            ac[i] ^= byte0;
            i++;
        }
        return new String(ac);
    }
}
