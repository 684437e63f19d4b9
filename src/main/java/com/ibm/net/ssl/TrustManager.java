package com.ibm.net.ssl;

/**
 * Base interface of the managers that decide whether a peer is trusted.
 */
public interface TrustManager
{
}
