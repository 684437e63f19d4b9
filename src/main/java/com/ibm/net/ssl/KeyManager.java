package com.ibm.net.ssl;

/**
 * Base interface of the managers that choose the key material of a connection.
 */
public interface KeyManager
{
}
