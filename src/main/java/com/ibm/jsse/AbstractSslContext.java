package com.ibm.jsse;

import java.security.KeyManagementException;

import javax.net.ssl.SSLContextSpi;

/*
 * Base SSL context with a hook for initializing the key managers.
 */
public abstract class AbstractSslContext extends SSLContextSpi {
    public static boolean enabled = false;

    protected abstract void initKeyManagers(String storePwd, String store, String storeType) throws KeyManagementException;
}
