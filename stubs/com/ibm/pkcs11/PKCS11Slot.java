// Stand-in for the vendor's PKCS#11 library (a software token, in memory).
package com.ibm.pkcs11;

/**
 * An instance of this class represents a slot of a PKCS #11 library.
 */
public abstract class PKCS11Slot
{
    public abstract PKCS11 getPKCS11();

    public abstract PKCS11SlotInfo getInfo() throws PKCS11Exception;

    public abstract PKCS11TokenInfo getTokenInfo() throws PKCS11Exception;

    public abstract PKCS11Session openSession(int flags, Object application,
        Object notify) throws PKCS11Exception;

    public abstract void closeAllSessions() throws PKCS11Exception;
}
