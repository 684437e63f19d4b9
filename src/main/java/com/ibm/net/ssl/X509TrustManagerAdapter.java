/*
 * Turns the exception-throwing checks of a javax.net.ssl trust manager into the true/false answers
 * of this package's interface, deriving the authentication type from the chain.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Presents a <code>javax.net.ssl</code> trust manager as one of this package.
 * The authentication type handed on is the key algorithm of the chain's first
 * certificate.
 */
final class X509TrustManagerAdapter implements X509TrustManager
{
    private final javax.net.ssl.X509TrustManager manager;

    X509TrustManagerAdapter (javax.net.ssl.X509TrustManager manager)
    {
        this.manager = manager;
    }

    private static String authType (X509Certificate[] chain)
    {
        // An RSA key gives "RSA". A null or empty chain gives null, and the standard interface
        // rejects such input with IllegalArgumentException, which is caught below.
        return chain == null || chain.length == 0 ? null : chain[0].getPublicKey ().getAlgorithm ();
    }

    public boolean isClientTrusted (X509Certificate[] chain)
    {
        try {
            manager.checkClientTrusted (chain, authType (chain));
            return true;
        }
        catch (CertificateException | IllegalArgumentException e) {
            // Only a rejected chain or bad arguments read as false; any other runtime exception
            // still reaches the caller.
            return false;
        }
    }

    public boolean isServerTrusted (X509Certificate[] chain)
    {
        try {
            manager.checkServerTrusted (chain, authType (chain));
            return true;
        }
        catch (CertificateException | IllegalArgumentException e) {
            return false;
        }
    }

    public X509Certificate[] getAcceptedIssuers ()
    {
        return manager.getAcceptedIssuers ();
    }
}
