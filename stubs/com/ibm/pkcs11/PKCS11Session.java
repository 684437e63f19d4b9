// Stand-in for the vendor's PKCS#11 library (a software token, in memory).
package com.ibm.pkcs11;

/**
 * An instance of this class represents a session with a token.
 * userType true logs in the security officer, false the user.
 */
public abstract class PKCS11Session
{
    public abstract PKCS11SessionInfo getInfo() throws PKCS11Exception;

    public abstract void login(boolean userType, Object pin) throws PKCS11Exception;

    public abstract void initPIN(Object pin) throws PKCS11Exception;

    public abstract void setPIN(Object oldPin, Object newPin) throws PKCS11Exception;

    public abstract void decryptInit(int mechanism, Object mechanismParameter,
        PKCS11Object key) throws PKCS11Exception;

    public abstract int decrypt(byte[] in, int inOffset, int inLen,
        byte[] out, int outOffset) throws PKCS11Exception;

    public abstract void signInit(int mechanism, Object mechanismParameter,
        PKCS11Object key) throws PKCS11Exception;

    public abstract int sign(byte[] in, int inOffset, int inLen,
        byte[] out, int outOffset) throws PKCS11Exception;

    public abstract PKCS11Object[] generateKeyPair(int mechanism,
        Object mechanismParameter, int[] publicKeyAttributeTypes,
        Object[] publicKeyAttributeValues, int[] privateKeyAttributeTypes,
        Object[] privateKeyAttributeValues) throws PKCS11Exception;

    public abstract void generateRandom(byte[] out, int outOffset, int outLen)
        throws PKCS11Exception;

    public abstract PKCS11Object createObject(
        int[] attributeTypes, Object[] attributeValues) throws PKCS11Exception;

    public abstract void findObjectsInit(int[] attributeTypes,
        Object[] attributeValues) throws PKCS11Exception;

    public abstract PKCS11Object findObject() throws PKCS11Exception;

    public abstract void findObjectsFinal() throws PKCS11Exception;
}
