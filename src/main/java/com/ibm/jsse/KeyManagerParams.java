package com.ibm.jsse;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

/**
 * The parameters of KeyManagerFactoryImpl: a key store, its password and an
 * "alias" that KeyStoreKeyManager hands to ProviderKeyStore.open as the
 * provider (a name or a class name) of the key operations, or null.
 */
public final class KeyManagerParams implements ManagerFactoryParameters
{
    private final KeyStore keyStore;
    private final char[] password;
    private final String alias;

    public KeyManagerParams (KeyStore keyStore, char[] password, String alias)
    {
        this.keyStore = keyStore;
        this.password = password;
        this.alias = alias;
    }

    public KeyStore getKeyStore ()
    {
        return keyStore;
    }

    public char[] getPassword ()
    {
        return password;
    }

    public String getAlias ()
    {
        return alias;
    }
}
