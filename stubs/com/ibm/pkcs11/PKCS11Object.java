// Stand-in for the vendor's PKCS#11 library (a software token, in memory).
package com.ibm.pkcs11;

import java.math.BigInteger;

/**
 * An instance of this class represents an object on a token.
 */
public abstract class PKCS11Object
{
    // attribute values: CK_TRUE, CK_FALSE
    public static final Boolean TRUE = Boolean.TRUE;
    public static final Boolean FALSE = Boolean.FALSE;

    // object classes: CKO_DATA, CKO_CERTIFICATE, CKO_PRIVATE_KEY
    public static final int DATA = 0;
    public static final int CERTIFICATE = 1;
    public static final int PRIVATE_KEY = 3;

    // key type CKK_RSA, certificate type CKC_X_509
    public static final int RSA = 0;
    public static final int X_509 = 0;

    public abstract PKCS11Session getSession();

    public abstract void destroy() throws PKCS11Exception;

    public abstract boolean getBoolAttributeValue(int attributeType)
        throws PKCS11Exception;

    public abstract int getIntAttributeValue(int attributeType)
        throws PKCS11Exception;

    public abstract String getStringAttributeValue(int attributeType)
        throws PKCS11Exception;

    public abstract byte[] getByteArrayAttributeValue(int attributeType)
        throws PKCS11Exception;

    public abstract BigInteger getBigIntegerAttributeValue(int attributeType)
        throws PKCS11Exception;

    public abstract void setAttributeValue(int attributeType, Object attributeValue)
        throws PKCS11Exception;
}
