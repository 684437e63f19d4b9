/*
 * Returns one system property's value, or null when it is unset, from inside a privileged action.
 * The property name is produced by decode each call.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class StringPropertyAction
implements PrivilegedAction {
    StringPropertyAction() {
    }

    @Override
    public Object run() {
        return System.getProperties().getProperty(StringPropertyAction.decode(""));
    }

    /**
     * Like the other decoders, each character is XORed with a key picked by index % 5. Here the
     * inner do-while runs once per pass, because n2 is never zero inside it.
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
                    n = numArray != 0 ? (numArray != 1 ? (numArray != 2 ? (numArray != 3 ? 112 : 70) : 77) : 45) : 30;
                    cArray3[n5] = (char)(c ^ n);
                    ++n4;
                } while (n2 == 0);
                n3 = 1;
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
