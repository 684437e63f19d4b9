/*
 * A PrivilegedAction whose run method returns one system property's value, or null when it is
 * unset. Handing it to AccessController.doPrivileged lets a caller read that property under this
 * code's permissions instead of those of every caller on the stack.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class PropertyReader
    implements PrivilegedAction
{

    public Object run()
    {
        // The result is returned as an Object, so callers must cast it to String.
        return System.getProperties().getProperty(decryptString(""));
    }

    // Undoes the XOR obfuscation of string constants, keyed by position modulo 5.
    private static String decryptString(String s)
    {
        char ac[] = s.toCharArray();
        int i = 0;
        while (i < ac.length)
        {
            byte byte0;
            switch(i % 5)
            {
            default:
                byte0 = 34;
                break;

            case 0: // '\0'
                byte0 = 58;
                break;

            case 1: // '\001'
                byte0 = 21;
                break;

            case 2: // '\002'
                byte0 = 63;
                break;

            case 3: // '\003'
                byte0 = 3;
                break;
            }
            ac[i] ^= byte0;
            i++;
        }
        return new String(ac);
    }
}
