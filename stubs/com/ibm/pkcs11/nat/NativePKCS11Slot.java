// Stand-in for the vendor's PKCS#11 library (a software token, in memory):
// the slot holds the token itself. Its label and PINs are provisioned from
// the system properties pkcs11.token.label, pkcs11.token.soPin and
// pkcs11.token.userPin when the library name is first opened; a PIN that
// is not set lets no one log in as that user (the user PIN can then be set
// by the security officer with initPIN).
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11SessionInfo;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.PKCS11SlotInfo;
import com.ibm.pkcs11.PKCS11TokenInfo;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * An instance of this class represents a slot with a software token.
 * Its sessions and objects are NativePKCS11Session and NativePKCS11Object
 * whose operations the token serves in Java.
 */
public class NativePKCS11Slot
extends PKCS11Slot
{
    // failed tries after which a PIN is locked
    static final int MAX_TRIES = 3;

    protected NativePKCS11 pkcs11;
    protected int slotID;

    String label;
    // the PINs and their failed tries, by user type: CKU_SO 0, CKU_USER 1
    String[] pins;
    int[] tries = new int[2];
    // the user type logged in, or -1
    int loggedIn = -1;

    // the objects' attributes by handle, and the sessions of session objects
    Map<Integer, Map<Integer, Object>> objects = new ConcurrentSkipListMap<>();
    Map<Integer, TokenSession> owners = new ConcurrentSkipListMap<>();
    List<TokenSession> sessions = new ArrayList<>();
    int lastSession, lastHandle;
    SecureRandom random = new SecureRandom();

    /**
     * Creates the slot of the given library with the given slot ID.
     */
    protected NativePKCS11Slot(NativePKCS11 pkcs11, int slotID) {
        this.pkcs11 = pkcs11;
        this.slotID = slotID;
        label = System.getProperty("pkcs11.token.label", "");
        pins = new String[] { System.getProperty("pkcs11.token.soPin"),
            System.getProperty("pkcs11.token.userPin") };
    }

    public PKCS11 getPKCS11() {
        return pkcs11;
    }

    public PKCS11SlotInfo getInfo() throws PKCS11Exception {
        return new PKCS11SlotInfo("software token, slot " + slotID, true);
    }

    public synchronized PKCS11TokenInfo getTokenInfo() throws PKCS11Exception {
        // CKF_USER_PIN_COUNT_LOW, _FINAL_TRY, _LOCKED; the SO's are four bits up
        return new PKCS11TokenInfo(label, pinFlags(tries[1]) | pinFlags(tries[0]) << 4);
    }

    static int pinFlags(int tries) {
        return tries >= MAX_TRIES ? 0x40000 : tries == MAX_TRIES - 1 ? 0x20000 :
            tries > 0 ? 0x10000 : 0;
    }

    public synchronized PKCS11Session openSession(int flags, Object application,
        Object notify) throws PKCS11Exception {
        // CKF_RW_SESSION
        TokenSession session = new TokenSession(++lastSession, (flags & 2) != 0);
        sessions.add(session);
        return session;
    }

    /**
     * Closes the sessions, destroys the session objects and logs out.
     */
    public synchronized void closeAllSessions() throws PKCS11Exception {
        for (TokenSession session : sessions)
            session.open = false;
        sessions.clear();
        objects.keySet().removeAll(owners.keySet());
        owners.clear();
        loggedIn = -1;
    }

    // checks a PIN of the given user type, counting the failed tries
    synchronized void checkPin(int userType, Object pin) {
        if (tries[userType] >= MAX_TRIES)
            throw new PKCS11Exception(0xA4);	// CKR_PIN_LOCKED
        if (pins[userType] == null && userType == 1)
            throw new PKCS11Exception(0x102);	// CKR_USER_PIN_NOT_INITIALIZED
        if (pin == null || !pin.equals(pins[userType])) {
            tries[userType]++;
            throw new PKCS11Exception(0xA0);	// CKR_PIN_INCORRECT
        }
        tries[userType] = 0;
    }

    // the attributes of a template
    static Map<Integer, Object> template(int[] types, Object[] values) {
        int n = types == null ? 0 : types.length;
        if (n != (values == null ? 0 : values.length))
            throw new PKCS11Exception(0x7);	// CKR_ARGUMENTS_BAD

        Map<Integer, Object> attributes = new HashMap<>();
        for (int i = 0; i < n; i++)
            attributes.put(types[i], values[i]);
        return attributes;
    }

    /**
     * A session with the token.
     */
    class TokenSession
    extends NativePKCS11Session
    {
        boolean rw, open = true;
        Iterator<Integer> found;
        int signMechanism;
        TokenObject signKey, decryptKey;

        TokenSession(int sessionID, boolean rw) {
            super(NativePKCS11Slot.this, sessionID);
            this.rw = rw;
        }

        // checks that the session is open, and read/write when it is to write
        void check(boolean write) {
            if (!open)
                throw new PKCS11Exception(0xB3);	// CKR_SESSION_HANDLE_INVALID
            if (write && !rw)
                throw new PKCS11Exception(0xB5);	// CKR_SESSION_READ_ONLY
        }

        public PKCS11SessionInfo getInfo() throws PKCS11Exception {
            check(false);
            // CKS_RW_SO_FUNCTIONS 4, else CKS_RO_/CKS_RW_ PUBLIC_SESSION 0/2, USER_FUNCTIONS 1/3
            return new PKCS11SessionInfo(loggedIn == 0 ? 4 :
                (rw ? 2 : 0) + (loggedIn == 1 ? 1 : 0));
        }

        public void login(boolean userType, Object pin) throws PKCS11Exception {
            check(false);
            int user = userType ? 0 : 1;
            if (loggedIn >= 0)	// CKR_USER_ALREADY_LOGGED_IN, CKR_USER_ANOTHER_ALREADY_LOGGED_IN
                throw new PKCS11Exception(loggedIn == user ? 0x100 : 0x104);
            checkPin(user, pin);
            loggedIn = user;
        }

        public void initPIN(Object pin) throws PKCS11Exception {
            check(true);
            if (loggedIn != 0)
                throw new PKCS11Exception(0x101);	// CKR_USER_NOT_LOGGED_IN
            pins[1] = (String) pin;
            tries[1] = 0;
        }

        public void setPIN(Object oldPin, Object newPin) throws PKCS11Exception {
            check(true);
            int user = loggedIn == 0 ? 0 : 1;
            checkPin(user, oldPin);
            pins[user] = (String) newPin;
        }

        // adds an object to the token, checking the session and the login
        PKCS11Object add(Map<Integer, Object> attributes) {
            // CKA_TOKEN false; CKA_PRIVATE true for a CKO_PRIVATE_KEY
            attributes.putIfAbsent(1, PKCS11Object.FALSE);
            attributes.putIfAbsent(2, Objects.equals(attributes.get(0), 3));
            boolean token = PKCS11Object.TRUE.equals(attributes.get(1));
            check(token);
            if (PKCS11Object.TRUE.equals(attributes.get(2)) && loggedIn != 1)
                throw new PKCS11Exception(0x101);	// CKR_USER_NOT_LOGGED_IN

            int handle;
            synchronized (NativePKCS11Slot.this) {
                handle = ++lastHandle;
            }
            if (!token)
                owners.put(handle, this);
            objects.put(handle, attributes);
            return new TokenObject(this, handle);
        }

        public PKCS11Object createObject(int[] attributeTypes,
            Object[] attributeValues) throws PKCS11Exception {
            check(false);
            return add(template(attributeTypes, attributeValues));
        }

        /**
         * An earlier search that is still open is silently replaced here, whereas PKCS #11 answers
         * CKR_OPERATION_ACTIVE while a find operation is under way.
         */
        public void findObjectsInit(int[] attributeTypes,
            Object[] attributeValues) throws PKCS11Exception {
            check(false);
            Map<Integer, Object> template = template(attributeTypes, attributeValues);
            List<Integer> handles = new ArrayList<>();
            find_loop:
            for (Map.Entry<Integer, Map<Integer, Object>> e : objects.entrySet()) {
                // private objects only for the user
                if (PKCS11Object.TRUE.equals(e.getValue().get(2)) && loggedIn != 1)
                    continue;
                for (Map.Entry<Integer, Object> t : template.entrySet())
                    if (!e.getValue().containsKey(t.getKey()) ||
                        !Objects.deepEquals(e.getValue().get(t.getKey()), t.getValue()))
                        continue find_loop;
                handles.add(e.getKey());
            }
            found = handles.iterator();
        }

        public PKCS11Object findObject() throws PKCS11Exception {
            check(false);
            if (found == null)
                throw new PKCS11Exception(0x91);	// CKR_OPERATION_NOT_INITIALIZED
            return found.hasNext() ? new TokenObject(this, found.next()) : null;
        }

        public void findObjectsFinal() throws PKCS11Exception {
            check(false);
            if (found == null)
                throw new PKCS11Exception(0x91);	// CKR_OPERATION_NOT_INITIALIZED
            found = null;
        }

        public void generateRandom(byte[] out, int outOffset, int outLen)
            throws PKCS11Exception {
            check(false);
            byte[] bytes = new byte[outLen];
            random.nextBytes(bytes);
            System.arraycopy(bytes, 0, out, outOffset, outLen);
        }

        public PKCS11Object[] generateKeyPair(int mechanism,
            Object mechanismParameter, int[] publicKeyAttributeTypes,
            Object[] publicKeyAttributeValues, int[] privateKeyAttributeTypes,
            Object[] privateKeyAttributeValues) throws PKCS11Exception {
            check(false);
            if (mechanism != 0)	// CKM_RSA_PKCS_KEY_PAIR_GEN
                throw new PKCS11Exception(0x70);	// CKR_MECHANISM_INVALID
            Map<Integer, Object> publicKey = template(publicKeyAttributeTypes,
                publicKeyAttributeValues);
            Map<Integer, Object> privateKey = template(privateKeyAttributeTypes,
                privateKeyAttributeValues);

            // CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT
            Object bits = publicKey.get(289);
            Object exponent = publicKey.getOrDefault(290, BigInteger.valueOf(65537));
            if (!(bits instanceof Integer) || !(exponent instanceof BigInteger))
                throw new PKCS11Exception(0xD0);	// CKR_TEMPLATE_INCOMPLETE

            RSAPrivateCrtKey key;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(new RSAKeyGenParameterSpec((Integer) bits,
                    (BigInteger) exponent), random);
                key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
            } catch (GeneralSecurityException ex) {
                throw new PKCS11Exception(0x13);	// CKR_ATTRIBUTE_VALUE_INVALID
            }

            // CLASS CKO_PUBLIC_KEY/CKO_PRIVATE_KEY, KEY_TYPE CKK_RSA
            publicKey.put(0, 2);
            privateKey.put(0, 3);
            publicKey.put(256, PKCS11Object.RSA);
            privateKey.put(256, PKCS11Object.RSA);
            // MODULUS, PUBLIC_EXPONENT, PRIVATE_EXPONENT, PRIME_1, PRIME_2,
            // EXPONENT_1, EXPONENT_2, COEFFICIENT
            BigInteger[] values = { key.getModulus(), key.getPublicExponent(),
                key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ(),
                key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient() };
            publicKey.put(288, values[0]);
            publicKey.put(290, values[1]);
            for (int i = 0; i < values.length; i++)
                privateKey.put(i == 0 ? 288 : 289 + i, values[i]);

            return new PKCS11Object[] { add(publicKey), add(privateKey) };
        }

        // the RSA private key of this token that an operation is to use
        TokenObject rsaKey(PKCS11Object key) {
            if (!(key instanceof TokenObject) ||
                ((TokenObject) key).session.slot != NativePKCS11Slot.this)
                throw new PKCS11Exception(0x60);	// CKR_KEY_HANDLE_INVALID
            // Only the class and key type are checked; the stub ignores CKA_SIGN and CKA_DECRYPT,
            // which PKCS #11 requires to be true, refusing the key with
            // CKR_KEY_FUNCTION_NOT_PERMITTED otherwise.
            if (key.getIntAttributeValue(0) != PKCS11Object.PRIVATE_KEY ||
                key.getIntAttributeValue(256) != PKCS11Object.RSA)
                throw new PKCS11Exception(0x63);	// CKR_KEY_TYPE_INCONSISTENT
            return (TokenObject) key;
        }

        // writes a value as k bytes, most significant first
        int output(BigInteger value, int k, byte[] out, int outOffset) {
            if (out.length - outOffset < k)
                throw new PKCS11Exception(0x150);	// CKR_BUFFER_TOO_SMALL
            byte[] bytes = value.toByteArray();
            int n = Math.min(bytes.length, k);
            Arrays.fill(out, outOffset, outOffset + k - n, (byte) 0);
            System.arraycopy(bytes, bytes.length - n, out, outOffset + k - n, n);
            return k;
        }

        /**
         * A signing operation already started is overwritten rather than refused with
         * CKR_OPERATION_ACTIVE as PKCS #11 does.
         */
        public void signInit(int mechanism, Object mechanismParameter,
            PKCS11Object key) throws PKCS11Exception {
            check(false);
            if (mechanism != 1 && mechanism != 3)	// CKM_RSA_PKCS, CKM_RSA_X_509
                throw new PKCS11Exception(0x70);	// CKR_MECHANISM_INVALID
            signKey = rsaKey(key);
            signMechanism = mechanism;
        }

        public int sign(byte[] in, int inOffset, int inLen,
            byte[] out, int outOffset) throws PKCS11Exception {
            check(false);
            TokenObject key = signKey;
            if (key == null)
                throw new PKCS11Exception(0x91);	// CKR_OPERATION_NOT_INITIALIZED
            // The operation ends on every call, including one that fails with
            // CKR_BUFFER_TOO_SMALL, whereas PKCS #11 keeps it active after that error so the
            // caller can retry with a larger buffer.
            signKey = null;

            BigInteger n = key.getBigIntegerAttributeValue(288);
            int k = (n.bitLength() + 7) / 8;
            // CKM_RSA_PKCS: block type 1, 00 01 FF .. FF 00 data; CKM_RSA_X_509: the data
            if (inLen > (signMechanism == 1 ? k - 11 : k))
                throw new PKCS11Exception(0x21);	// CKR_DATA_LEN_RANGE
            byte[] block = new byte[k];
            if (signMechanism == 1) {
                block[1] = 1;
                Arrays.fill(block, 2, k - inLen - 1, (byte) 0xFF);
            }
            System.arraycopy(in, inOffset, block, k - inLen, inLen);

            BigInteger m = new BigInteger(1, block);
            if (m.compareTo(n) >= 0)
                throw new PKCS11Exception(0x21);	// CKR_DATA_LEN_RANGE
            return output(m.modPow(key.getBigIntegerAttributeValue(291), n),
                k, out, outOffset);
        }

        public void decryptInit(int mechanism, Object mechanismParameter,
            PKCS11Object key) throws PKCS11Exception {
            check(false);
            if (mechanism != 1)	// CKM_RSA_PKCS
                throw new PKCS11Exception(0x70);	// CKR_MECHANISM_INVALID
            decryptKey = rsaKey(key);
        }

        public int decrypt(byte[] in, int inOffset, int inLen,
            byte[] out, int outOffset) throws PKCS11Exception {
            check(false);
            TokenObject key = decryptKey;
            if (key == null)
                throw new PKCS11Exception(0x91);	// CKR_OPERATION_NOT_INITIALIZED
            // As in sign, the operation ends even on CKR_BUFFER_TOO_SMALL, which under PKCS #11
            // leaves decryption active.
            decryptKey = null;

            BigInteger n = key.getBigIntegerAttributeValue(288);
            int k = (n.bitLength() + 7) / 8;
            if (inLen != k)
                throw new PKCS11Exception(0x41);	// CKR_ENCRYPTED_DATA_LEN_RANGE
            BigInteger c = new BigInteger(1, in, inOffset, inLen);
            if (c.compareTo(n) >= 0)
                throw new PKCS11Exception(0x40);	// CKR_ENCRYPTED_DATA_INVALID
            byte[] block = new byte[k];
            output(c.modPow(key.getBigIntegerAttributeValue(291), n), k, block, 0);

            // block type 2: 00 02, eight or more nonzero bytes, 00, data
            int i = 2;
            while (i < k && block[i] != 0)
                i++;
            if (block[0] != 0 || block[1] != 2 || i < 10 || i >= k)
                throw new PKCS11Exception(0x40);	// CKR_ENCRYPTED_DATA_INVALID
            if (out.length - outOffset < k - i - 1)
                throw new PKCS11Exception(0x150);	// CKR_BUFFER_TOO_SMALL
            System.arraycopy(block, i + 1, out, outOffset, k - i - 1);
            return k - i - 1;
        }
    }

    /**
     * An object on the token, as seen through a session.
     */
    class TokenObject
    extends NativePKCS11Object
    {
        TokenObject(TokenSession session, int objectID) {
            super(session, objectID);
        }

        // the attributes, while the session is open and the object exists
        Map<Integer, Object> attributes(boolean write) {
            Map<Integer, Object> attributes = objects.get(objectID);
            ((TokenSession) session).check(write && attributes != null &&
                PKCS11Object.TRUE.equals(attributes.get(1)));
            if (attributes == null)
                throw new PKCS11Exception(0x82);	// CKR_OBJECT_HANDLE_INVALID
            return attributes;
        }

        /**
         * Values come back whatever the key's CKA_SENSITIVE setting, whereas PKCS #11 refuses
         * secret key components of a sensitive key with CKR_ATTRIBUTE_SENSITIVE.
         */
        Object value(int attributeType) {
            Map<Integer, Object> attributes = attributes(false);
            if (!attributes.containsKey(attributeType))
                throw new PKCS11Exception(0x12);	// CKR_ATTRIBUTE_TYPE_INVALID
            return attributes.get(attributeType);
        }

        public void destroy() throws PKCS11Exception {
            attributes(true);
            objects.remove(objectID);
            owners.remove(objectID);
        }

        public boolean getBoolAttributeValue(int attributeType) throws PKCS11Exception {
            return (Boolean) value(attributeType);
        }

        public int getIntAttributeValue(int attributeType) throws PKCS11Exception {
            return (Integer) value(attributeType);
        }

        public String getStringAttributeValue(int attributeType) throws PKCS11Exception {
            return (String) value(attributeType);
        }

        public byte[] getByteArrayAttributeValue(int attributeType) throws PKCS11Exception {
            return (byte[]) value(attributeType);
        }

        public BigInteger getBigIntegerAttributeValue(int attributeType)
            throws PKCS11Exception {
            return (BigInteger) value(attributeType);
        }

        /**
         * Any attribute can be changed here, including CKA_CLASS and the key components, which
         * PKCS #11 refuses with CKR_ATTRIBUTE_READ_ONLY.
         */
        public void setAttributeValue(int attributeType, Object attributeValue)
            throws PKCS11Exception {
            attributes(true).put(attributeType, attributeValue);
        }
    }
}
