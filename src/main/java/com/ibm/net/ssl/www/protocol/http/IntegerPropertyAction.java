/*
 * Supplies an integer limit read from a system property under a privileged action. When the
 * property gives no integer, it falls back to NonceState's base limit. NonceState uses the result
 * for its static maxUses.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class IntegerPropertyAction
implements PrivilegedAction {
    IntegerPropertyAction() {
    }

    @Override
    public Object run() {
        // Integer.getInteger returns null when the property is unset or is not a decimal integer.
        Integer n = Integer.getInteger(IntegerPropertyAction.decode(""));
        if (ProtocolFlags.DISABLE_CODE_BLOCKS == 0 && n == null) {
            n = new Integer(NonceState.getBaseLimit());
        }
        return n;
    }

    /**
     * XORs each character with a key chosen by index % 5 from five fixed values, handling indexes
     * 0 to length-1 once each.
     */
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
                    n = numArray != 0 ? (numArray != 1 ? (numArray != 2 ? (numArray != 3 ? 101 : 99) : 73) : 22) : 3;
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
