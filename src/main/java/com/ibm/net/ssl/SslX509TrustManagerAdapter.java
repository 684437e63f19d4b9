/*
 * Adapts the true/false checks of this package's X509TrustManager to the exception-throwing checks
 * of javax.net.ssl, so code that expects the standard interface can use a manager of this package.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Presents a trust manager of this package as a <code>javax.net.ssl</code> one.
 */
final class SslX509TrustManagerAdapter implements javax.net.ssl.X509TrustManager
{
    private final X509TrustManager manager;

    SslX509TrustManagerAdapter (X509TrustManager manager)
    {
        this.manager = manager;
    }

    public void checkClientTrusted (X509Certificate[] chain, String authType)
        throws CertificateException
    {
        // The authType argument is not passed on, so the wrapped manager judges the chain alone; a
        // refusal becomes a CertificateException with no message.
        if (!manager.isClientTrusted (chain))
            throw new CertificateException ();
    }

    public void checkServerTrusted (X509Certificate[] chain, String authType)
        throws CertificateException
    {
        if (!manager.isServerTrusted (chain))
            throw new CertificateException ();
    }

    public X509Certificate[] getAcceptedIssuers ()
    {
        return manager.getAcceptedIssuers ();
    }
}
