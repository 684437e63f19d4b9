package com.ibm.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * This class defines the <i>Service Provider Interface</i> (SPI) for the 
 * <code>TrustManagerFactory</code> class.
 * <p> 
 * All the abstract methods in this class must be implemented 
 * by each cryptographic service provider who wishes to supply the implementation 
 * of a particular trust manager factory.
 *
 */
public abstract class TrustManagerFactorySpi {

    // Shared state flag read by the classes of this package
    public static int flag;
/**
     * Initializes this factory with a source of certificate authorities and
     * related trust material.
     *
     * @param  ks the key store
     */
    protected abstract void engineInit(KeyStore ks) throws KeyStoreException;

    /**
     * Returns one trust manager for each type of trust material.
     *
     * @return the trust managers
     */
    protected abstract TrustManager[] engineGetTrustManagers();
}
