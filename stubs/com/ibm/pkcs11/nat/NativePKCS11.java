// Stand-in for the vendor's PKCS#11 library (a software token, in memory):
// every library name opens one slot holding its own token, kept for the
// life of the process (see NativePKCS11Slot).
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Slot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An instance of this class represents a PKCS #11 library, by name.
 */
public class NativePKCS11
extends PKCS11
{
    // the tokens of this process by library name, and the libraries initialized
    static final Map<String, NativePKCS11Slot> tokens = new HashMap<>();
    static final Set<String> initialized = new HashSet<>();

    protected String libraryName;

    /**
     * Creates the library of the given name.
     */
    public NativePKCS11(String libraryName) {
        this.libraryName = libraryName;
    }

    public void libInitialize() throws PKCS11Exception {
        synchronized (tokens) {
            if (!initialized.add(libraryName))
                throw new PKCS11Exception(0x191);	// CKR_CRYPTOKI_ALREADY_INITIALIZED
        }
    }

    public void libFinalize() throws PKCS11Exception {
        synchronized (tokens) {
            if (!initialized.remove(libraryName))
                throw new PKCS11Exception(0x190);	// CKR_CRYPTOKI_NOT_INITIALIZED
            if (tokens.containsKey(libraryName))
                tokens.get(libraryName).closeAllSessions();
        }
    }

    public Object getInfo() throws PKCS11Exception {
        return libraryName;
    }

    public PKCS11Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception {
        synchronized (tokens) {
            if (!initialized.contains(libraryName))
                throw new PKCS11Exception(0x190);	// CKR_CRYPTOKI_NOT_INITIALIZED
            NativePKCS11Slot slot = tokens.get(libraryName);
            if (slot == null)
                tokens.put(libraryName, slot = new NativePKCS11Slot(this, 0));
            return new PKCS11Slot[] { slot };
        }
    }
}
