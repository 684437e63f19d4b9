/*
 * A runtime exception that carries a numeric reason code. Its message is a fixed prefix, produced
 * by decode, followed by that code.
 */
package com.ibm.sslite;

public class KeyStoreError extends RuntimeException {

	/**
	 * The reason stays 0 when the no-argument constructor is used. Otherwise it holds one of the
	 * ERROR_CODE values passed in by callers.
	 */
	public int reason;

public static final int ERROR_CODE_1=1;
public static final int ERROR_CODE_2=2;
public static final int ERROR_CODE_3=3;
public static final int ERROR_CODE_10=10;
public static final int ERROR_CODE_11=11;
public static final int ERROR_CODE_12=12;
public static final int ERROR_CODE_13=13;
public static final int ERROR_CODE_14=14;
public static final int ERROR_CODE_15=15;
public static final int ERROR_CODE_20=20;
public static final int ERROR_CODE_21=21;
public static final int ERROR_CODE_22=22;
public static final int ERROR_CODE_23=23;
public static final int ERROR_CODE_24=24;
public static final int ERROR_CODE_25=25;
public static final int ERROR_CODE_26=26;
public static boolean controlFlag;
public KeyStoreError() {};
public KeyStoreError(int reason) {this.reason=reason;};
public String getMessage() {
	// The reason is appended in decimal, so reason 23 makes the message end in "23".
	return new StringBuffer(decode("")).append(reason).toString();
}
/**
 * Because XOR undoes itself, running decode on its own output gives back the input. The result
 * always has the same length as s.
 */
private static String decode(String s) {
	char[] chars=s.toCharArray();
	int i=0;

	// XOR each character with a repeating five-value key
	for (; i < chars.length; ++i) {
		switch (i % 5) {
			case 0: chars[i]^=100; break;
			case 1: chars[i]^=63; break;
			case 2: chars[i]^=15; break;
			case 3: chars[i]^=51; break;
			default: chars[i]^=4;
		}
	}
	return new String(chars);
}
}
