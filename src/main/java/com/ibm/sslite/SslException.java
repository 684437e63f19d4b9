/*
 * Carries a failure from this package as an IOException with a numeric reason code, an alert value
 * and an optional wrapped exception, plus public correlator and peer fields a caller may fill in
 * afterwards. The public no-argument constructor leaves reason and alert at 0 and exception at
 * null, while the package-private one sets all three. getMessage joins those three values into one
 * text, using separators produced by the private decode routine.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;

public class SslException extends IOException {
    public static final int CLOSED = 4;
    public static final int ERROR_10 = 10;
    public static final int ERROR_20 = 20;
    public static final int ERROR_21 = 21;
    public static final int ERROR_22 = 22;
    public static final int ERROR_30 = 30;
    public static final int ERROR_40 = 40;
    public static final int ERROR_41 = 41;
    public static final int ERROR_42 = 42;
    public static final int ERROR_43 = 43;
    public static final int ERROR_44 = 44;
    public static final int ERROR_45 = 45;
    public static final int ERROR_46 = 46;
    public static final int ERROR_47 = 47;
    public static final int ERROR_48 = 48;
    public static final int ERROR_49 = 49;
    public static final int ERROR_50 = 50;
    public static final int ERROR_51 = 51;
    public static final int ERROR_60 = 60;
    public static final int ERROR_70 = 70;
    public static final int ERROR_71 = 71;
    public static final int ERROR_80 = 80;
    public static final int ERROR_90 = 90;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    /**
     * Holds one of the int constants above when set through the package-private constructor; the
     * fields are public and can be overwritten afterwards.
     */
    public int reason;
    public int alert;
    public Exception exception;
    public Object correlator;
    public InetAddress peer;

    // XOR-decodes an obfuscated string with a repeating five-value key
    private static String decode(String str) {
        // The loop alternates two passes: one with check set tests the bound and returns, the next
        // XORs character i with a key chosen by i % 5 (index 7 uses the case-2 key) and sets check
        // again; an empty input returns at once, and XOR applied twice restores the input.
        char[] chars = str.toCharArray();
        int length = chars.length;
        int i = 0;
        boolean check = true;
        while (true) {
            if (check) {
                if (i >= length) {
                    return new String(chars);
                }
                check = false;
                continue;
            }
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
            check = true;
        }
    }

    public SslException() {
    }

    SslException(int reason, int alert, Exception exception) {
        this.reason = reason;
        this.alert = alert;
        this.exception = exception;
    }

    public String getMessage() {
        // StringBuffer.append writes a null exception as the text null, so a message can be built
        // from either constructor without failing.
        return new StringBuffer(decode("")).append(this.reason).append(decode("")).append(this.alert).append(decode("")).append(this.exception).toString();
    }
}
