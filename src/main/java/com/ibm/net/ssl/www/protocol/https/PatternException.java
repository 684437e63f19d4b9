package com.ibm.net.ssl.www.protocol.https;

/**
 * A host pattern that PatternPool cannot hold.
 */
public class PatternException extends Exception {

    public PatternException(String pattern) {
        super("bad host pattern: " + pattern);
    }
}
