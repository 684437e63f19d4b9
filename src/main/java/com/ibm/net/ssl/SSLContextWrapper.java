package com.ibm.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class defines the <i>Service Provider Interface</i> (SPI) for the 
 * <code>SSLContext</code> to act as the bridge for migration.
 * <p> 
 * It will reference (delegate) to a real implementation's 
 * <code>SSLContext</code> object for action requests and use its adapter 
 * classes to make the delgating one for valid results returning.
 */
final class SSLContextWrapper extends SSLContextSpi
{
    private com.ibm.jsse.SSLContext delegate;

    SSLContextWrapper (String alg, Provider p) throws NoSuchAlgorithmException
    {
        // the provider's own SSLContext implementation, not the JDK's wrapper around it
        Provider.Service service = p.getService ("SSLContext", alg);
        if (service == null)
            throw new NoSuchAlgorithmException (alg);
        delegate = (com.ibm.jsse.SSLContext) service.newInstance (null);
    }
    protected void engineInit (KeyManager[] km, TrustManager[] tm, SecureRandom sr)
    throws KeyManagementException
    {
        javax.net.ssl.KeyManager[] mgrs;
        javax.net.ssl.TrustManager[] xtms;

        if ( (km != null) )
        {
            mgrs = new javax.net.ssl.KeyManager[km.length];
            int ix = 0;
            for ( int i = 0 ; i < km.length ; ++i )
            if (km[i] instanceof javax.net.ssl.KeyManager)
                mgrs[ix++] = (javax.net.ssl.KeyManager)km[i];
            else if (km[i] instanceof X509KeyManager)
                mgrs[ix++] = new SslX509KeyManagerAdapter ((X509KeyManager)km[i]);
            if ( ix != km.length )
                mgrs = (javax.net.ssl.KeyManager[])ImplementationLookup.copyFirst (mgrs, ix);
        }
        else
            mgrs = null;

        if ( (tm != null) )
        {
            xtms = new javax.net.ssl.TrustManager[tm.length];
            int ix = 0;
            for ( int i = 0 ; i < tm.length ; ++i )
            if (tm[i] instanceof javax.net.ssl.TrustManager)
                xtms[ix++] = (javax.net.ssl.TrustManager)tm[i];
            else if (tm[i] instanceof X509TrustManager)
                xtms[ix++] = new SslX509TrustManagerAdapter ((X509TrustManager)tm[i]);
            if ( ix != tm.length )
                xtms = (javax.net.ssl.TrustManager[])ImplementationLookup.copyFirst (xtms, ix);
        }
        else
            xtms = null;

        delegate.init (mgrs, xtms, sr);
    }
    protected void engineInit (String storePwd, String store, String storeType)
    throws KeyManagementException
    {
        delegate.init (storePwd, store, storeType);
    }
    protected SSLSocketFactory engineGetSocketFactory ()
    {
        return delegate.getSocketFactory ();
    }
    protected SSLServerSocketFactory engineGetServerSocketFactory ()
    {
        return delegate.getServerSocketFactory ();
    }
}
