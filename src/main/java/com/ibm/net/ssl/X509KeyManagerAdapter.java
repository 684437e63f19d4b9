/*
 * Forwards each call of this package's X509KeyManager to a wrapped javax.net.ssl.X509KeyManager
 * and fills in the arguments that the standard interface adds.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Presents a <code>javax.net.ssl</code> key manager as one of this package.
 */
final class X509KeyManagerAdapter implements X509KeyManager
{
    private final javax.net.ssl.X509KeyManager manager;

    X509KeyManagerAdapter (javax.net.ssl.X509KeyManager manager)
    {
        this.manager = manager;
    }

    public String[] getClientAliases (String keyType, Principal[] issuers)
    {
        return manager.getClientAliases (keyType, issuers);
    }

    public String chooseClientAlias (String keyType, Principal[] issuers)
    {
        // The standard method takes a list of key types and a socket, so the single type becomes a
        // one-element array and the socket is null. No connection details reach the wrapped
        // manager.
        return manager.chooseClientAlias (new String[] {keyType}, issuers, null);
    }

    public String[] getServerAliases (String keyType, Principal[] issuers)
    {
        return manager.getServerAliases (keyType, issuers);
    }

    public String chooseServerAlias (String keyType, Principal[] issuers)
    {
        // The standard server choice takes a single key type, which is passed as is; the socket is
        // null here too.
        return manager.chooseServerAlias (keyType, issuers, null);
    }

    public X509Certificate[] getCertificateChain (String alias)
    {
        return manager.getCertificateChain (alias);
    }

    public PrivateKey getPrivateKey (String alias)
    {
        return manager.getPrivateKey (alias);
    }
}
