// Stand-in for the vendor's PKCS#11 library (a software token, in memory).
package com.ibm.pkcs11;

/**
 * The information about a token: its label and its CKF_ flags.
 */
public class PKCS11TokenInfo
{
    protected String label;
    protected int flags;

    public PKCS11TokenInfo(String label, int flags) {
        this.label = label;
        this.flags = flags;
    }

    public String label() {
        return label;
    }

    public int flags() {
        return flags;
    }

    public String toString() {
        return label;
    }
}
