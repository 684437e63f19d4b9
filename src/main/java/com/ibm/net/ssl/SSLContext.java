/*
 * Pairs an SSLContextSpi found through ImplementationLookup with its provider and the protocol
 * name. It forwards init and both socket-factory requests to that SPI. The protocol passed to
 * getInstance is stored as given.
 */
package com.ibm.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * A context of secure socket connections: it is initialised with key and trust
 * managers and hands out socket factories.
 */
public class SSLContext
{
    private final SSLContextSpi spi;
    private final Provider provider;
    private final String protocol;

    protected SSLContext (SSLContextSpi spi, Provider provider, String protocol)
    {
        this.spi = spi;
        this.provider = provider;
        this.protocol = protocol;
    }

    private static SSLContext create (String protocol, Object[] impl)
    {
        // Element 0 of the lookup result is the SPI and element 1 is its Provider.
        return new SSLContext ((SSLContextSpi)impl[0], (Provider)impl[1], protocol);
    }

    public static SSLContext getInstance (String protocol)
        throws NoSuchAlgorithmException
    {
        try {
            return create (protocol, ImplementationLookup.getImpl (protocol, "SSLContext", null));
        }
        catch (NoSuchProviderException e) {
            // No provider is named in this form, so a provider lookup failure is reported as an
            // unavailable protocol.
            throw new NoSuchAlgorithmException (protocol);
        }
    }

    public static SSLContext getInstance (String protocol, String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        return create (protocol, ImplementationLookup.getImpl (protocol, "SSLContext", provider));
    }

    public static SSLContext getInstance (String protocol, Provider provider)
        throws NoSuchAlgorithmException
    {
        return create (protocol, ImplementationLookup.getImplFromProvider (protocol, "SSLContext", provider));
    }

    public final String getProtocol ()
    {
        // Returns the name the caller passed to getInstance, not a name read from the provider.
        return protocol;
    }

    public final Provider getProvider ()
    {
        return provider;
    }

    public final void init (KeyManager[] km, TrustManager[] tm, SecureRandom random)
        throws KeyManagementException
    {
        // This package's KeyManager and TrustManager types go to the SPI unconverted, and the SPI
        // decides how to use them.
        spi.engineInit (km, tm, random);
    }

    public final SSLSocketFactory getSocketFactory ()
    {
        return spi.engineGetSocketFactory ();
    }

    public final SSLServerSocketFactory getServerSocketFactory ()
    {
        return spi.engineGetServerSocketFactory ();
    }
}
