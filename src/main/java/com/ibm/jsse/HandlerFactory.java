/*
 * Builds a class name from a fixed prefix, the protocol and a fixed suffix, then loads and
 * instantiates that class as the handler for the protocol; decode supplies the fixed parts.
 */
package com.ibm.jsse;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

// Creates URL stream handlers by loading a handler class named after the protocol.
class HandlerFactory implements URLStreamHandlerFactory 
{

    private static String prefix = decode("");

    HandlerFactory() 
    {
    }

    public URLStreamHandler createURLStreamHandler(
        String protocol) 
    {
            String classname =
                prefix
                + ""
                + protocol
                + decode("");
        // Any load or instantiation failure is printed and yields null, which lets URL fall back
        // to its own handler lookup.
        try {
            return (URLStreamHandler)Class.forName(classname).newInstance();
        } catch (ClassNotFoundException e) {
        	e.printStackTrace();
        } catch (InstantiationException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        }

        return null;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            // Each character is XORed with one of five values chosen by its index modulo 5, so
            // index 7 uses the third value; the output has the input's length.
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

}
