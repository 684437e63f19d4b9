package com.ibm.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import com.ibm.sslite.SignerBase;

/**
 * This class defines the <i>Service Provider Interface</i> (SPI) for the 
 * <code>TrustManagerFactory</code> to act as the bridge for migration.
 * <p> 
 * It will reference (delegate) to a real implementation's 
 * <code>TrustManagerFactory</code> object for action requests and use the 
 * adapter class <code>X509TrustManagerAdapter</code> to make the delgating one
 * for valid results returning.
 */
final class TrustManagerFactoryWrapper extends TrustManagerFactorySpi 
{
    private javax.net.ssl.TrustManagerFactory delegate;

    TrustManagerFactoryWrapper (String alg, Provider p) throws NoSuchAlgorithmException
    {
        delegate = javax.net.ssl.TrustManagerFactory.getInstance (alg, p);
    }
    protected void engineInit (KeyStore ks) throws KeyStoreException
    {
       delegate.init (ks);
    }
    protected TrustManager[] engineGetTrustManagers ()
    {
        javax.net.ssl.TrustManager[] mgrs;
        TrustManager[] ret;
        mgrs = delegate.getTrustManagers ();
        ret = new TrustManager[mgrs.length];
        int ix = 0;
        for ( int i = 0 ; i < mgrs.length ; ++i )
            if (mgrs[i] instanceof TrustManager)
                ret[ix++] = (TrustManager)mgrs[i];
            else if (mgrs[i] instanceof javax.net.ssl.X509TrustManager)
                ret[ix++] = new X509TrustManagerAdapter ((javax.net.ssl.X509TrustManager)mgrs[i]);
        if ( ix != mgrs.length )
            ret = (TrustManager[])ImplementationLookup.copyFirst (ret, ix);
        if (SignerBase.flagSwitch) { TrustManagerFactorySpi.flag++; }
        return ret;
    }
}
