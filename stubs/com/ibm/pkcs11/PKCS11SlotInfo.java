// Stand-in for the vendor's PKCS#11 library (a software token, in memory).
package com.ibm.pkcs11;

/**
 * The information about a slot.
 */
public class PKCS11SlotInfo
{
    protected String description;
    protected boolean tokenPresent;

    public PKCS11SlotInfo(String description, boolean tokenPresent) {
        this.description = description;
        this.tokenPresent = tokenPresent;
    }

    /**
     * Returns true if a token is present in the slot.
     */
    public boolean tokenPresent() {
        return tokenPresent;
    }

    public String toString() {
        return description;
    }
}
