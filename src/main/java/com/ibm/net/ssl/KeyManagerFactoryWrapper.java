package com.ibm.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

/**
 * This class defines the <i>Service Provider Interface</i> (SPI) for the 
 * <code>KeyManagerFactory</code> to act as the bridge for migration.
 * <p> 
 * It will reference (delegate) to a real implementation's 
 * <code>KeyManagerFactory</code> object for action requests and use the 
 * adapter class <code>X509KeyManagerAdapter</code> to make the delgating one
 * for valid results returning.
 */
final class KeyManagerFactoryWrapper extends KeyManagerFactorySpi 
{
    private javax.net.ssl.KeyManagerFactory delegate;

    KeyManagerFactoryWrapper (String alg, Provider p) throws NoSuchAlgorithmException
    {
        delegate = javax.net.ssl.KeyManagerFactory.getInstance (alg, p);
    }
    protected void engineInit (KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
       delegate.init (ks, password);
    }
    protected KeyManager[] engineGetKeyManagers ()
    {
        javax.net.ssl.KeyManager[] mgrs;
        KeyManager[] ret;
        mgrs = delegate.getKeyManagers ();
        ret = new KeyManager[mgrs.length];
        int ix = 0;
        for ( int i = 0 ; i < mgrs.length ; ++i )
            if (mgrs[i] instanceof KeyManager)
                ret[ix++] = (KeyManager)mgrs[i];
            else if (mgrs[i] instanceof javax.net.ssl.X509KeyManager)
                ret[ix++] = new X509KeyManagerAdapter ((javax.net.ssl.X509KeyManager)mgrs[i]);
        if ( ix != mgrs.length )
            ret = (KeyManager[])ImplementationLookup.copyFirst (ret, ix);
        return ret;
    }
}
