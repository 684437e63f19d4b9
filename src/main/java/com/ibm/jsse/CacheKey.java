/*
 * Pairs a lookup key with the security context current when the key is built, so the same name
 * bound under different contexts gives distinct map keys.
 */
package com.ibm.jsse;

// Keys a value by its name together with the caller's security context.
class CacheKey {
private static Object sentinel = new Object();

private Object key; 
private Object securityContext;

/**
 * Falls back to one shared sentinel when there is no security manager or it reports no context, so
 * such keys still compare equal.
 */
static Object currentSecurityContext() {
    Object context = null;
    SecurityManager security = System.getSecurityManager();
    if (security != null)
        context = security.getSecurityContext();
    if (context == null)
        context = sentinel;
    return context;
}

CacheKey(
     Object key)
{
    this.key = key;
    securityContext = currentSecurityContext();
}

Object getKey() {
    return key;
}

Object getSecurityContext() {
    return securityContext;
}

public int hashCode() {
    return key.hashCode() ^ securityContext.hashCode();
}

public boolean equals(
    Object other)
{
    return other instanceof CacheKey &&
           ((CacheKey)other).key.equals(key) &&
           ((CacheKey)other).securityContext.equals(securityContext);
}
}
