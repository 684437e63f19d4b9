// Stand-in for the vendor's PKCS#11 library (a software token, in memory).
package com.ibm.pkcs11;

/**
 * The information about a session.
 */
public class PKCS11SessionInfo
{
    protected int state;

    public PKCS11SessionInfo(int state) {
        this.state = state;
    }

    /**
     * Returns the CKS_ state of the session.
     */
    public int state() {
        return state;
    }
}
