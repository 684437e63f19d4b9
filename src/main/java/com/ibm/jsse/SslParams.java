package com.ibm.jsse;

import java.security.cert.Certificate;

import com.ibm.sslite.KeyStoreError;
import com.ibm.sslite.PooledSession;
import com.ibm.sslite.SignerBase;

/**
 * The settings of the sockets of one SSLContext: an engine SessionCache whose
 * callbacks tell the sockets about their sessions, and the client and server
 * session contexts.
 */
final class SslParams extends com.ibm.sslite.SessionCache
{
    private static SslParams defaultParams;

    SessionCache clientSessionCache = new SessionCache ();
    SessionCache serverSessionCache = new SessionCache ();
    private boolean wantClientAuth;
    private boolean needClientAuth;

    SslParams ()
    {
        // the engine keeps client and server sessions in buckets of their own
        clientSessionCache.setSessionType (PooledSession.TYPE_UDP);
        serverSessionCache.setSessionType (PooledSession.TYPE_TCP);
        clientSessionCache.info = serverSessionCache.info = this;
    }

    /** The settings of the default context. */
    static synchronized SslParams getDefault ()
    {
        if (defaultParams == null)
            defaultParams = SSLContext.createDefault ();
        return defaultParams;
    }

    String[] getDefaultCipherSuites ()
    {
        return new com.ibm.sslite.SessionCache ().getCipherSuiteNames ();
    }

    String[] getSupportedCipherSuites ()
    {
        return getDefaultCipherSuites ();
    }

    String[] getEnabledCipherSuites ()
    {
        return getCipherSuiteNames ();
    }

    void setEnabledCipherSuites (String[] names)
    {
        StringBuffer list = new StringBuffer ();
        for (int i = 0; i < names.length; i++)
            list.append (names[i]).append (' ');
        try {
            setCipherSuites (list.toString ());
        }
        catch (KeyStoreError e) {
            throw new IllegalArgumentException ();
        }
    }

    /** The protocol versions of the engine, highest first. */
    private static final int[] VERSIONS = {769, 768, 512};

    /** The names of the enabled protocol versions. */
    String[] getProtocols ()
    {
        boolean[] on = {tls10Enabled, ssl3Enabled, ssl2Enabled};
        java.util.ArrayList<String> names = new java.util.ArrayList<String> ();
        for (int i = 0; i < VERSIONS.length; i++)
            if (on[i])
                names.add (SessionImpl.nameOf (VERSIONS[i]));
        return names.toArray (new String[names.size ()]);
    }

    /** Enables the named protocol versions and no others. */
    void setEnabledProtocols (String[] names)
    {
        boolean[] on = new boolean[VERSIONS.length];
        for (int n = 0; n < names.length; n++)
        {
            boolean known = false;
            for (int i = 0; i < VERSIONS.length; i++)
                if (SessionImpl.nameOf (VERSIONS[i]).equals (names[n]))
                    known = on[i] = true;
            if (!known)
                throw new IllegalArgumentException (names[n]);
        }
        tls10Enabled = on[0];
        ssl3Enabled = on[1];
        ssl2Enabled = on[2];
    }

    void setNeedClientAuth (boolean need)
    {
        needClientAuth = need;
        wantClientAuth = false;
        clientAuthMode = need ? MODE_REQUIRED : MODE_NONE;
    }

    boolean getNeedClientAuth ()
    {
        return needClientAuth;
    }

    void setWantClientAuth (boolean want)
    {
        wantClientAuth = want;
        needClientAuth = false;
        clientAuthMode = want ? MODE_OPTIONAL : MODE_NONE;
    }

    boolean getWantClientAuth ()
    {
        return wantClientAuth;
    }

    int getParameter (int type)
    {
        return getTimeout (type);
    }

    void setParameter (int type, int seconds)
    {
        setTimeout (type, seconds);
    }

    /** The handshake of the socket (the correlator) finished with this session. */
    protected boolean acceptSessionData (Object correlator, PooledSession session, byte[] key)
    {
        return ((SSLSocketImpl) correlator).updateSession (session);
    }

    /** A new session may be created only where the socket allows it. */
    protected boolean acceptSession (Object correlator, PooledSession session)
    {
        return ((SSLSocketImpl) correlator).enableSessionCreation;
    }

    /** The certificates of a chain, or null. */
    static Certificate[] toCertificates (SignerBase chain)
    {
        return KeyTrustContext.toCertificateArray (chain);
    }

    /** The certificates of a chain in the older certificate type, or null. */
    static javax.security.cert.X509Certificate[] toX509Certificates (SignerBase chain)
    {
        if (chain == null)
            return null;
        int length = 1;
        for (SignerBase n = chain; n.next () != null && n.next () != n; n = n.next ())
            length++;
        javax.security.cert.X509Certificate[] certs = new javax.security.cert.X509Certificate[length];
        try {
            for (int i = 0; i < length; i++, chain = chain.next ())
                certs[i] = javax.security.cert.X509Certificate.getInstance (chain.getEncoded ());
        }
        catch (Exception e) {
            return null;
        }
        return certs;
    }
}
