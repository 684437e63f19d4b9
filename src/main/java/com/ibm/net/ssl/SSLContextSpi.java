/*
 * Declares what a provider implements behind SSLContext: initialisation with this package's key
 * and trust managers plus a random source, and the client and server socket factories.
 */
package com.ibm.net.ssl;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The <i>Service Provider Interface</i> (SPI) of the <code>SSLContext</code> class.
 */
public abstract class SSLContextSpi
{
    protected abstract void engineInit (KeyManager[] km, TrustManager[] tm, SecureRandom sr)
        throws KeyManagementException;

    protected abstract SSLSocketFactory engineGetSocketFactory ();

    protected abstract SSLServerSocketFactory engineGetServerSocketFactory ();
}
