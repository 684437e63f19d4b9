/*
 * Wraps a KeyManagerFactorySpi and its provider. Both are found through ImplementationLookup by
 * algorithm name, optionally limited to a provider given by name or as an object. The factory
 * keeps no key state of its own: init and getKeyManagers go straight to the SPI.
 */
package com.ibm.net.ssl;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

/**
 * Creates the key managers of one kind of key material.
 */
public class KeyManagerFactory
{
    private final KeyManagerFactorySpi spi;
    private final Provider provider;
    private final String algorithm;

    protected KeyManagerFactory (KeyManagerFactorySpi spi, Provider provider, String algorithm)
    {
        this.spi = spi;
        this.provider = provider;
        this.algorithm = algorithm;
    }

    private static KeyManagerFactory create (String algorithm, Object[] impl)
    {
        // The lookup result is read as a pair: element 0 is the SPI and element 1 is its Provider.
        return new KeyManagerFactory ((KeyManagerFactorySpi)impl[0], (Provider)impl[1], algorithm);
    }

    /** The algorithm named by the security properties, or null. */
    public static final String getDefaultAlgorithm ()
    {
        // Runs inside doPrivileged, so the property is read with this class's permissions rather
        // than those of its callers.
        return (String)AccessController.doPrivileged (new SecurityPropertyAction ());
    }

    public static final KeyManagerFactory getInstance (String algorithm)
        throws NoSuchAlgorithmException
    {
        try {
            return create (algorithm, ImplementationLookup.getImpl (algorithm, "KeyManagerFactory", null));
        }
        catch (NoSuchProviderException e) {
            // No provider is named in this form, so a NoSuchProviderException reaches the caller
            // as the algorithm being unavailable.
            throw new NoSuchAlgorithmException (algorithm);
        }
    }

    public static final KeyManagerFactory getInstance (String algorithm, String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        return create (algorithm, ImplementationLookup.getImpl (algorithm, "KeyManagerFactory", provider));
    }

    public static final KeyManagerFactory getInstance (String algorithm, Provider provider)
        throws NoSuchAlgorithmException
    {
        return create (algorithm, ImplementationLookup.getImplFromProvider (algorithm, "KeyManagerFactory", provider));
    }

    public final String getAlgorithm ()
    {
        return algorithm;
    }

    public final Provider getProvider ()
    {
        return provider;
    }

    public final void init (KeyStore ks, char[] password)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // Forwarded unchanged; whatever init sets up is held by the SPI, not by this object.
        spi.engineInit (ks, password);
    }

    public final KeyManager[] getKeyManagers ()
    {
        return spi.engineGetKeyManagers ();
    }
}
