/*
 * Declares the key choices for X.509 TLS authentication. A caller can list or choose an alias for
 * a key type and its accepted issuers, then fetch the chain and the private key stored under that
 * alias.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Chooses X.509 certificate chains and their private keys.
 */
public interface X509KeyManager extends KeyManager
{
    String[] getClientAliases (String keyType, Principal[] issuers);

    String chooseClientAlias (String keyType, Principal[] issuers);

    String[] getServerAliases (String keyType, Principal[] issuers);

    String chooseServerAlias (String keyType, Principal[] issuers);

    X509Certificate[] getCertificateChain (String alias);

    PrivateKey getPrivateKey (String alias);
}
