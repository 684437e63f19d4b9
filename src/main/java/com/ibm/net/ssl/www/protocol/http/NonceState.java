/*
 * Holds authentication state for one party: a locally generated 40-letter nonce, the server's
 * realm, opaque value and server nonce, and a client nonce. getNonce hands out the local nonce and
 * replaces it after maxUses calls. nonceStale links the nonce fields. regenerate and
 * setClientNonce set it, setServerNonce clears it, and getServerNonce returns null while it is set
 * (flag zero). Most accessors are synchronized on the instance.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.AccessController;
import java.security.SecureRandom;
import java.util.Random;
import java.util.StringTokenizer;

class NonceState {
    private static final int nonceLength = 40;
    private static Random random = new SecureRandom();
    private boolean authenticated;
    private String realm;
    private String opaque;
    private String nonce;
    private String serverNonce;
    private String clientNonce;
    private boolean nonceStale = true;
    private int useCount;
    /**
     * Declared before maxUses, so it is already 5 when the static initializer runs
     * IntegerPropertyAction, which may read it as the fallback.
     */
    private static int baseLimit = 5;
    private static int maxUses = (Integer)AccessController.doPrivileged(new IntegerPropertyAction());

    NonceState() {
        this.authenticated = false;
        this.realm = null;
        this.opaque = null;
        this.serverNonce = null;
        this.clientNonce = null;
        this.regenerate();
    }

    static int getBaseLimit() {
        return baseLimit;
    }

    boolean isAuthenticated() {
        return this.authenticated;
    }

    synchronized int getUseCount() {
        return this.useCount;
    }

    /**
     * With maxUses 5, calls one to five return the same nonce and raise useCount to 5. The sixth
     * call regenerates and counts as use 1.
     */
    synchronized String getNonce() {
        if (ProtocolFlags.DISABLE_CODE_BLOCKS == 0) {
            if (this.useCount >= maxUses) {
                this.regenerate();
            }
            ++this.useCount;
        }
        return this.nonce;
    }

    synchronized void regenerate() {
        byte[] byArray = new byte[20];
        char[] cArray = new char[nonceLength];
        random.nextBytes(byArray);
        // each random byte becomes two letters from 'A' to 'P'
        for (int n = 0; n < 20; n++) {
            // Signed bytes run from -128 to 127, so adding 128 gives 0 to 255. For byte -1 the
            // value is 127, giving 'A'+7 = 'H' and 'A'+15 = 'P'.
            int n2 = byArray[n] + 128;
            cArray[n * 2] = (char)(65 + n2 / 16);
            cArray[n * 2 + 1] = (char)(65 + n2 % 16);
        }
        this.nonce = new String(cArray, 0, nonceLength);
        this.useCount = 0;
        this.nonceStale = true;
    }

    /**
     * Splits on single spaces and marks the state authenticated if any token equals the decoded
     * word, ignoring case. A null header or no match leaves it false.
     */
    synchronized void parseAuthHeader(String object) {
        if (object != null) {
            StringTokenizer stringTokenizer = new StringTokenizer(object, " ");
            while (stringTokenizer.hasMoreTokens()) {
                if (stringTokenizer.nextToken().equalsIgnoreCase(NonceState.decode(""))) {
                    this.authenticated = true;
                    return;
                }
            }
        }
        this.authenticated = false;
    }

    synchronized String getRealm() {
        return this.realm;
    }

    synchronized void setRealm(String string) {
        this.realm = string;
    }

    synchronized String getOpaque() {
        return this.opaque;
    }

    synchronized void setOpaque(String string) {
        this.opaque = string;
    }

    synchronized String getClientNonce() {
        return this.clientNonce;
    }

    synchronized void setClientNonce(String string) {
        this.clientNonce = string;
        this.nonceStale = true;
    }

    synchronized String getServerNonce() {
        if (ProtocolFlags.DISABLE_CODE_BLOCKS == 0 && this.nonceStale) {
            return null;
        }
        return this.serverNonce;
    }

    synchronized void setServerNonce(String string) {
        this.serverNonce = string;
        this.nonceStale = false;
    }

    /**
     * These static accessors read the fields without locking, and nonceOf does not count a use or
     * trigger regeneration.
     */
    static String clientNonceOf(NonceState nonceState) {
        return nonceState.clientNonce;
    }

    static String nonceOf(NonceState nonceState) {
        return nonceState.nonce;
    }

    private static String decode(String object) {
        int n;
        char[] cArray2 = ((String)object).toCharArray();
        int n2 = cArray2.length;
        int n3 = n2 == 1 ? 0 : 1;
        int n4 = 0;
        do {
            if (n3 == 0) {
                char[] cArray3 = cArray2;
                int n5 = n4;
                do {
                    char c = cArray3[n5];
                    int numArray = n4 % 5;
                    n = numArray != 0 ? (numArray != 1 ? (numArray != 2 ? (numArray != 3 ? 120 : 28) : 111) : 26) : 75;
                    cArray3[n5] = (char)(c ^ n);
                    ++n4;
                    if (n2 == 0) continue;
                    n3 = 1;
                    break;
                } while (true);
                continue;
            }
            n = n4;
            if (n >= n2) {
                return new String(cArray2);
            }
            n3 = 0;
        } while (true);
    }
}
