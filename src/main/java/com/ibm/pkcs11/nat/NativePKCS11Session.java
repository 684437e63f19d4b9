/*
 * Represents one PKCS #11 session as the pair of its slot and an integer session handle, set once
 * by the protected constructor. Apart from getSlot, every operation is a native method: login and
 * PIN handling, object creation and search, key generation, wrapping and derivation, random
 * numbers, and the cryptographic operations. Under PKCS #11 each cryptographic operation starts
 * with its init call, which names the mechanism, its parameter and, where needed, the key. The
 * session then takes either one single-part call or a run of update calls closed by the final
 * call.
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11SessionInfo;
import com.ibm.pkcs11.PKCS11Slot;

/**
 * An instance of this class represents a PKCS #11 session.
 * The operations are implemented by native methods.
 */
public class NativePKCS11Session
extends PKCS11Session
{
    protected NativePKCS11Slot slot;
    /**
     * Handle of this session within its slot, stored as given with no check on its range.
     */
    protected int sessionID;

    /**
     * Creates a session of the given slot with the given session ID.
     */
    protected NativePKCS11Session(NativePKCS11Slot slot, int sessionID) {
        this.slot = slot;
        this.sessionID = sessionID;
    }

    /**
     * Returns the slot of this session.
     * @return the slot of this session.
     */
    public PKCS11Slot getSlot() {
        return slot;
    }

    public native void close() throws PKCS11Exception;

    public native PKCS11SessionInfo getInfo() throws PKCS11Exception;

    /**
     * The byte array returned here is what setOperationState later takes back. The two key
     * arguments there supply the encryption and authentication keys that the restored operation
     * needs.
     */
    public native byte[] getOperationState() throws PKCS11Exception;

    public native void setOperationState(byte[] operationState,
        PKCS11Object encryptionKey, PKCS11Object authenticationKey)
        throws PKCS11Exception;

    /**
     * userType is a boolean, so only two kinds of user can be chosen. The pin is an Object, which
     * leaves its encoding to the native side.
     */
    public native void login(boolean userType, Object pin) throws PKCS11Exception;

    public native void logout() throws PKCS11Exception;

    public native void initPIN(Object pin) throws PKCS11Exception;

    public native void setPIN(Object oldPin, Object newPin) throws PKCS11Exception;

    /**
     * Starts an encryption that either encrypt alone, or encryptUpdate calls followed by
     * encryptFinal, then carry out. Under PKCS #11 those calls fail unless an init has come first
     * on this session.
     */
    public native void encryptInit(int mechanism, Object mechanismParameter,
        PKCS11Object key) throws PKCS11Exception;

    /**
     * Single-part form: reads inLen bytes of in from inOffset and writes to out from outOffset.
     * The int result is the number of bytes written, so out must be sized ahead.
     */
    public native int encrypt(byte[] in, int inOffset, int inLen,
        byte[] out, int outOffset) throws PKCS11Exception;

    public native int encryptUpdate(byte[] in, int inOffset, int inLen,
        byte[] out, int outOffset) throws PKCS11Exception;

    /**
     * Takes no input and writes only what the update calls left pending. It ends the operation, so
     * another init is needed before further encryption.
     */
    public native int encryptFinal(byte[] out, int outOffset) throws PKCS11Exception;

    public native void decryptInit(int mechanism, Object mechanismParameter,
        PKCS11Object key) throws PKCS11Exception;

    public native int decrypt(byte[] in, int inOffset, int inLen,
        byte[] out, int outOffset) throws PKCS11Exception;

    public native int decryptUpdate(byte[] in, int inOffset, int inLen,
        byte[] out, int outOffset) throws PKCS11Exception;

    public native int decryptFinal(byte[] out, int outOffset) throws PKCS11Exception;

    public native void digestInit(int mechanism, Object mechanismParameter)
        throws PKCS11Exception;

    public native int digest(byte[] in, int inOffset, int inLen,
        byte[] out, int outOffset) throws PKCS11Exception;

    public native void digestUpdate(byte[] in, int inOffset, int inLen)
        throws PKCS11Exception;

    /**
     * Feeds a key object into the running digest between digestUpdate calls, so the key value does
     * not pass through Java arrays.
     */
    public native void digestKey(PKCS11Object key) throws PKCS11Exception;

    public native int digestFinal(byte[] out, int outOffset) throws PKCS11Exception;

    public native void signInit(int mechanism, Object mechanismParameter,
        PKCS11Object key) throws PKCS11Exception;

    public native int sign(byte[] in, int inOffset, int inLen,
        byte[] out, int outOffset) throws PKCS11Exception;

    public native void signUpdate(byte[] in, int inOffset, int inLen)
        throws PKCS11Exception;

    public native int signFinal(byte[] out, int outOffset) throws PKCS11Exception;

    public native void signRecoverInit(int mechanism, Object mechanismParameter,
        PKCS11Object key) throws PKCS11Exception;

    public native int signRecover(byte[] in, int inOffset, int inLen,
        byte[] out, int outOffset) throws PKCS11Exception;

    public native void verifyInit(int mechanism, Object mechanismParameter,
        PKCS11Object key) throws PKCS11Exception;

    /**
     * Returns the check as a boolean rather than a byte count. The signature comes in its own
     * array, offset and length.
     */
    public native boolean verify(byte[] in, int inOffset, int inLen,
        byte[] signature, int signatureOffset, int signatureLen) throws PKCS11Exception;

    public native void verifyUpdate(byte[] in, int inOffset, int inLen)
        throws PKCS11Exception;

    public native boolean verifyFinal(byte[] signature, int signatureOffset, int signatureLen)
        throws PKCS11Exception;

    public native void verifyRecoverInit(int mechanism, Object mechanismParameter,
        PKCS11Object key) throws PKCS11Exception;

    public native int verifyRecover(byte[] in, int inOffset, int inLen,
        byte[] out, int outOffset) throws PKCS11Exception;

    /**
     * The combined update calls run two active operations over the same data in one pass. Both
     * operations must have been initialised first, for example with digestInit and encryptInit
     * before digestEncryptUpdate.
     */
    public native int digestEncryptUpdate(byte[] in, int inOffset, int inLen,
        byte[] out, int outOffset) throws PKCS11Exception;

    public native int decryptDigestUpdate(byte[] in, int inOffset, int inLen,
        byte[] out, int outOffset) throws PKCS11Exception;

    public native int signEncryptUpdate(byte[] in, int inOffset, int inLen,
        byte[] out, int outOffset) throws PKCS11Exception;

    public native int decryptVerifyUpdate(byte[] in, int inOffset, int inLen,
        byte[] out, int outOffset) throws PKCS11Exception;

    public native PKCS11Object generateKey(int mechanism,
        Object mechanismParameter, int[] attributeTypes,
        Object[] attributeValues) throws PKCS11Exception;

    /**
     * Takes separate attribute templates for the public and the private key, and returns the new
     * keys together in one array.
     */
    public native PKCS11Object[] generateKeyPair(int mechanism,
        Object mechanismParameter, int[] publicKeyAttributeTypes,
        Object[] publicKeyAttributeValues, int[] privateKeyAttributeTypes,
        Object[] privateKeyAttributeValues) throws PKCS11Exception;

    /**
     * Writes the wrapped key into out from outOffset and returns its length.
     */
    public native int wrapKey(int mechanism,
        Object mechanismParameter, PKCS11Object wrappingKey,
        PKCS11Object key, byte[] out, int outOffset) throws PKCS11Exception;

    public native PKCS11Object unwrapKey(int mechanism,
        Object mechanismParameter, PKCS11Object unwrappingKey,
        byte[] wrappedKey, int wrappedKeyOffset, int wrappedKeyLen,
        int[] attributeTypes, Object[] attributeValues) throws PKCS11Exception;

    public native PKCS11Object deriveKey(int mechanism,
        Object mechanismParameter, PKCS11Object baseKey,
        int[] attributeTypes, Object[] attributeValues)
        throws PKCS11Exception;

    public native void seedRandom(byte[] seed, int seedOffset, int seedLen)
        throws PKCS11Exception;

    /**
     * Fills outLen bytes of out from outOffset. Unlike the cipher calls it returns nothing, since
     * the caller fixes the length.
     */
    public native void generateRandom(byte[] out, int outOffset, int outLen)
        throws PKCS11Exception;

    public native boolean getFunctionStatus() throws PKCS11Exception;

    public native void cancelFunction() throws PKCS11Exception;

    public native PKCS11Object createObject(
        int[] attributeTypes, Object[] attributeValues) throws PKCS11Exception;

    /**
     * Object search takes three steps: findObjectsInit with the attributes to match, repeated
     * findObject calls, then findObjectsFinal to end the search.
     */
    public native void findObjectsInit(int[] attributeTypes,
	Object[] attributeValues) throws PKCS11Exception;

    public native PKCS11Object findObject() throws PKCS11Exception;

    public native void findObjectsFinal() throws PKCS11Exception;
}
