/*
 * Implements the JDK SSLContext service for this provider. It keeps one X509 key manager, one X509
 * trust manager and a random source, and wraps them in a KeyTrustContext that becomes the listener
 * of a fresh SslParams. Every initialisation, whether through engineInit, init or initKeyManagers,
 * rebuilds that SslParams. The socket factories and session contexts are all read from it, so they
 * can be asked for only after an initialisation.
 */
package com.ibm.jsse;

import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SSLContext implementation of this provider: its sockets run on the
 * engine, which asks the application's key and trust managers through a
 * KeyTrustContext.
 */
public final class SSLContext extends AbstractSslContext
{
    /**
     * Stays null until the first initialisation, and each later one assigns a new object instead
     * of altering this one.
     */
    private SslParams params;
    private X509KeyManager keyManager;
    private X509TrustManager trustManager;
    private SecureRandom random;

    public SSLContext ()
    {
    }

    /** The settings of a context initialised without managers. */
    static SslParams createDefault ()
    {
        SSLContext context = new SSLContext ();
        // A throwaway context with no managers and no random source yields settings whose
        // KeyTrustContext holds three nulls.
        context.engineInit (null, null, null);
        return context.params;
    }

    protected void engineInit (KeyManager[] km, TrustManager[] tm, SecureRandom sr)
    {
        // Both managers are cleared first, so a call that passes no matching manager drops the one
        // kept from an earlier call.
        keyManager = null;
        trustManager = null;
        // Only the first X509KeyManager is kept and other kinds are skipped; for example [plain
        // KeyManager, X509 manager A, X509 manager B] keeps A.
        for (int i = 0; km != null && i < km.length && keyManager == null; i++)
            if (km[i] instanceof X509KeyManager)
                keyManager = (X509KeyManager) km[i];
        for (int i = 0; tm != null && i < tm.length && trustManager == null; i++)
            if (tm[i] instanceof X509TrustManager)
                trustManager = (X509TrustManager) tm[i];
        random = sr;
        install ();
    }

    private void install ()
    {
        // Cipher suites, protocols and client-auth choices made on the previous SslParams do not
        // carry over to the new one.
        params = new SslParams ();
        params.addListener (new KeyTrustContext (keyManager, trustManager, random));
    }

    /** Initialise with key and trust managers (the form the older API calls). */
    public void init (KeyManager[] km, TrustManager[] tm, SecureRandom sr)
    {
        engineInit (km, tm, sr);
    }

    /** Take the key managers from a key store file. */
    public void init (String storePwd, String store, String storeType)
        throws KeyManagementException
    {
        initKeyManagers (storePwd, store, storeType);
    }

    protected void initKeyManagers (String storePwd, String store, String storeType)
        throws KeyManagementException
    {
        char[] password = storePwd == null ? null : storePwd.toCharArray ();
        try {
            KeyStore keyStore = KeyStore.getInstance (storeType);
            FileInputStream in = new FileInputStream (store);
            try {
                keyStore.load (in, password);
            }
            finally {
                in.close ();
            }
            // Only the key manager is replaced; the trust manager and random source from an
            // earlier init stay in place.
            keyManager = new KeyStoreKeyManager (keyStore, password);
        }
        catch (Exception e) {
            // Any load error becomes a KeyManagementException that carries only the message;
            // keyManager keeps its old value and install is not reached.
            throw new KeyManagementException (e.getMessage ());
        }
        install ();
    }

    public SSLSocketFactory getSocketFactory ()
    {
        return engineGetSocketFactory ();
    }

    public SSLServerSocketFactory getServerSocketFactory ()
    {
        return engineGetServerSocketFactory ();
    }

    protected SSLSocketFactory engineGetSocketFactory ()
    {
        return new SocketFactoryImpl (params ());
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory ()
    {
        return new ServerSocketFactoryImpl (params ());
    }

    protected SSLSessionContext engineGetClientSessionContext ()
    {
        // Both session contexts belong to the current SslParams, so after a re-init these calls
        // return the new, empty caches.
        return params ().clientSessionCache;
    }

    protected SSLSessionContext engineGetServerSessionContext ()
    {
        return params ().serverSessionCache;
    }

    /** The engine runs on sockets and has no SSLEngine: the JDK documents this exception for it. */
    protected SSLEngine engineCreateSSLEngine ()
    {
        throw new UnsupportedOperationException ("no SSLEngine: the engine runs on sockets");
    }

    protected SSLEngine engineCreateSSLEngine (String host, int port)
    {
        return engineCreateSSLEngine ();
    }

    private SslParams params ()
    {
        // Reached when a factory or session context is requested before any init.
        if (params == null)
            throw new IllegalStateException ();
        return params;
    }
}
