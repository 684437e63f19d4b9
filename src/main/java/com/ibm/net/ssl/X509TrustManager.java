package com.ibm.net.ssl;

import java.security.cert.X509Certificate;

/**
 * Decides whether an X.509 certificate chain is trusted.
 */
public interface X509TrustManager extends TrustManager
{
    boolean isClientTrusted (X509Certificate[] chain);

    boolean isServerTrusted (X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers ();
}
