/*
 * Represents one PKCS #11 object as the pair of its owning session and an integer object handle,
 * both fixed by the protected constructor. The Java side only stores that pair and returns the
 * session. Copying, destroying, sizing and every typed attribute read or write are declared
 * native, so their results come from the native library rather than from Java code.
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.math.BigInteger;
import java.util.Date;

/**
 * An instance of this class represents a PKCS #11 object.
 * The operations are implemented by native methods.
 */
public class NativePKCS11Object
extends PKCS11Object
{
    protected NativePKCS11Session session;
    /**
     * Handle of the object within its session, stored as given with no check on its range.
     */
    protected int objectID;

    /**
     * Creates an object of the given session with the given object ID.
     */
    protected NativePKCS11Object(NativePKCS11Session session, int objectID) {
        // Neither argument is checked, so a null session is stored as is and later returned by
        // getSession.
        this.session = session;
        this.objectID = objectID;
    }

    /**
     * Returns the session of this object.
     * @return the session of this object
     */
    public PKCS11Session getSession() {
        return session;
    }

    public native PKCS11Object copy(int[] attributeTypes,
	Object[] attributeValues) throws PKCS11Exception;
   
    public native void destroy() throws PKCS11Exception;

    public native int size() throws PKCS11Exception;

    /**
     * The typed getters below sit beside this generic one so a caller can receive a primitive or a
     * specific class without casting the returned Object.
     */
    public native Object getAttributeValue(int attributeType)
        throws PKCS11Exception;

    public native boolean getBoolAttributeValue(int attributeType)
        throws PKCS11Exception;

    public native int getIntAttributeValue(int attributeType)
        throws PKCS11Exception;

    public native String getStringAttributeValue(int attributeType)
        throws PKCS11Exception;

    public native byte[] getByteArrayAttributeValue(int attributeType)
        throws PKCS11Exception;

    public native Date getDateAttributeValue(int attributeType)
        throws PKCS11Exception;

    public native BigInteger getBigIntegerAttributeValue(int attributeType)
        throws PKCS11Exception;

    public native void setAttributeValue(int attributeType, Object attributeValue)
        throws PKCS11Exception;

    public native void setAttributeValues(int[] attributeTypes,
	Object[] attributeValues) throws PKCS11Exception;

    public native void setBoolAttributeValue(int attributeType, boolean attributeValue)
        throws PKCS11Exception;

    public native void setIntAttributeValue(int attributeType, int attributeValue)
        throws PKCS11Exception;
}
