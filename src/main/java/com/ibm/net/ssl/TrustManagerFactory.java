/*
 * Wraps a provider's TrustManagerFactorySpi in a factory object. Each getInstance overload looks
 * up an implementation of the "TrustManagerFactory" service and keeps its spi, its provider and
 * the requested algorithm name. Callers then call init with a key store and read getTrustManagers,
 * and both calls go to the spi unchanged.
 */
package com.ibm.net.ssl;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

/**
 * Creates the trust managers of one kind of trust material.
 */
public class TrustManagerFactory
{
    private final TrustManagerFactorySpi spi;
    private final Provider provider;
    private final String algorithm;

    protected TrustManagerFactory (TrustManagerFactorySpi spi, Provider provider, String algorithm)
    {
        this.spi = spi;
        this.provider = provider;
        this.algorithm = algorithm;
    }

    /**
     * The lookup result is a two-element array holding the spi at index 0 and its provider at
     * index 1; other types there make the casts throw ClassCastException.
     */
    private static TrustManagerFactory create (String algorithm, Object[] impl)
    {
        return new TrustManagerFactory ((TrustManagerFactorySpi)impl[0], (Provider)impl[1], algorithm);
    }

    /** The algorithm named by the security properties, or null. */
    public static final String getDefaultAlgorithm ()
    {
        // The read runs inside doPrivileged, so the permission check stops at this class's
        // protection domain instead of reaching the callers'.
        return (String)AccessController.doPrivileged (new SecurityPropertyReader ());
    }

    public static final TrustManagerFactory getInstance (String algorithm)
        throws NoSuchAlgorithmException
    {
        try {
            return create (algorithm, ImplementationLookup.getImpl (algorithm, "TrustManagerFactory", null));
        }
        catch (NoSuchProviderException e) {
            throw new NoSuchAlgorithmException (algorithm);
        }
    }

    public static final TrustManagerFactory getInstance (String algorithm, String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        return create (algorithm, ImplementationLookup.getImpl (algorithm, "TrustManagerFactory", provider));
    }

    public static final TrustManagerFactory getInstance (String algorithm, Provider provider)
        throws NoSuchAlgorithmException
    {
        // This overload searches only the given Provider object, so it declares no
        // NoSuchProviderException.
        return create (algorithm, ImplementationLookup.getImplFromProvider (algorithm, "TrustManagerFactory", provider));
    }

    public final String getAlgorithm ()
    {
        return algorithm;
    }

    public final Provider getProvider ()
    {
        return provider;
    }

    public final void init (KeyStore ks)
        throws KeyStoreException
    {
        spi.engineInit (ks);
    }

    public final TrustManager[] getTrustManagers ()
    {
        return spi.engineGetTrustManagers ();
    }
}
