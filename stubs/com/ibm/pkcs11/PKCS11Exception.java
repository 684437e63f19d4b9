// Stand-in for the vendor's PKCS#11 library (a software token, in memory).
package com.ibm.pkcs11;

/**
 * An error returned by a PKCS #11 function, with its CKR_ return value.
 */
public class PKCS11Exception
extends RuntimeException
{
    protected int code;

    /**
     * Creates an exception with the given return value.
     */
    public PKCS11Exception(int code) {
        super("CKR 0x" + Integer.toHexString(code));
        this.code = code;
    }

    /**
     * Returns the return value of the function that failed.
     * @return the CKR_ return value
     */
    public int getCode() {
        return code;
    }
}
