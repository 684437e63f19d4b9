// Stand-in for the vendor's PKCS#11 library (a software token, in memory).
package com.ibm.pkcs11;

/**
 * An instance of this class represents a PKCS #11 library.
 */
public abstract class PKCS11
{
    public abstract void libInitialize() throws PKCS11Exception;

    public abstract void libFinalize() throws PKCS11Exception;

    public abstract Object getInfo() throws PKCS11Exception;

    public abstract PKCS11Slot[] getSlotList(boolean tokenPresent)
        throws PKCS11Exception;
}
