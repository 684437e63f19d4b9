/*
 * Lets a key manager of this package stand where the JDK expects a javax.net.ssl.X509KeyManager.
 * Each call is forwarded to the wrapped manager, and the Socket argument is dropped because the
 * wrapped methods take none.
 */
package com.ibm.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Presents a key manager of this package as a <code>javax.net.ssl</code> one.
 */
final class SslX509KeyManagerAdapter implements javax.net.ssl.X509KeyManager
{
    private final X509KeyManager manager;

    SslX509KeyManagerAdapter (X509KeyManager manager)
    {
        this.manager = manager;
    }

    public String[] getClientAliases (String keyType, Principal[] issuers)
    {
        return manager.getClientAliases (keyType, issuers);
    }

    /**
     * Key types are tried in the given order and the first non-null alias wins; a null or empty
     * array, or no match, yields null. For example, with {RSA, DSA} and only a DSA key, RSA gives
     * null and DSA's alias is returned.
     */
    public String chooseClientAlias (String[] keyTypes, Principal[] issuers, Socket socket)
    {
        // the first key type for which the manager has an alias wins
        for (int i = 0 ; keyTypes != null && i < keyTypes.length ; ++i) {
            String alias = manager.chooseClientAlias (keyTypes[i], issuers);
            if (alias != null)
                return alias;
        }
        return null;
    }

    public String[] getServerAliases (String keyType, Principal[] issuers)
    {
        return manager.getServerAliases (keyType, issuers);
    }

    public String chooseServerAlias (String keyType, Principal[] issuers, Socket socket)
    {
        return manager.chooseServerAlias (keyType, issuers);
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
