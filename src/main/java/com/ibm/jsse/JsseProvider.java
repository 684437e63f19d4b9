package com.ibm.jsse;

/**
 * The provider of this library for the JDK's <code>javax.net.ssl</code> classes:
 * after <code>Security.addProvider (new JsseProvider ())</code> its SSLContext,
 * KeyManagerFactory and TrustManagerFactory are found by name.
 */
public final class JsseProvider extends java.security.Provider
{
    public JsseProvider ()
    {
        super ("SecurityJSSE", "1.0", "SSL 3.0 and TLS 1.0 sockets");
        put ("SSLContext.TLS", SSLContext.class.getName ());
        put ("Alg.Alias.SSLContext.TLSv1", "TLS");
        put ("Alg.Alias.SSLContext.SSL", "TLS");
        put ("Alg.Alias.SSLContext.SSLv3", "TLS");
        put ("KeyManagerFactory.X509", KeyManagerFactoryImpl.class.getName ());
        put ("TrustManagerFactory.X509", TrustManagerFactoryImpl.class.getName ());
    }
}
