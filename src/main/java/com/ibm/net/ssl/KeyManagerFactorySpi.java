/*
 * Declares the two methods a provider supplies behind KeyManagerFactory. engineInit receives the
 * key store and password from init, and engineGetKeyManagers returns the managers the SPI built.
 */
package com.ibm.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * The <i>Service Provider Interface</i> (SPI) of the <code>KeyManagerFactory</code> class.
 */
public abstract class KeyManagerFactorySpi
{
    protected abstract void engineInit (KeyStore ks, char[] password)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException;

    protected abstract KeyManager[] engineGetKeyManagers ();
}
