/*
 * Builds one KeyStoreTrustManager from the key store passed to init and returns it in a fresh
 * array on each request.
 */
package com.ibm.jsse;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * Creates the trust manager that trusts the certificates of a key store.
 */
public final class TrustManagerFactoryImpl extends TrustManagerFactorySpi
{
    private KeyStoreTrustManager trustManager;

    protected void engineInit (KeyStore keyStore) throws KeyStoreException
    {
        trustManager = new KeyStoreTrustManager (keyStore);
    }

    protected void engineInit (ManagerFactoryParameters params) throws InvalidAlgorithmParameterException
    {
        // Parameter objects are not supported, and this form always fails.
        throw new InvalidAlgorithmParameterException ();
    }

    protected TrustManager[] engineGetTrustManagers ()
    {
        // Asking for trust managers before a key-store init succeeds ends here.
        if (trustManager == null)
            throw new IllegalStateException ();
        return new TrustManager[] {trustManager};
    }
}
