/*
 * Binds static native methods for the platform key store, which query, sign, add, import, generate
 * and delete certificates and key pairs. Class initialization probes for two classes by name,
 * trying the second only if the first fails. It loads the native library only when neither class
 * is found. Whether initialization threw is recorded in nativeUnavailable.
 */
package com.ibm.sslite;

/**
 * Native entry points for the platform key store.  The native library is
 * loaded when none of the probed classes can be found.  If loading fails,
 * nativeUnavailable is set.<p>
 */
public class NativeBridge {
	
	/**
	 * Only the static initializer's catch sets this to true; otherwise it stays false.
	 */
	public static boolean nativeUnavailable = false;
	
	static 
	{
		try {
			Class c = null;
			
			try {
				c = Class.forName(decodeString(""));
			}
			catch (Throwable t1) {
				try {
					// Any Throwable from this second probe is ignored and leaves c null.
					c = Class.forName(decodeString(""));
				}
				catch (Throwable t2) {
				}
			}
			// When a probe class was found, no library is loaded here and the flag still reports
			// false.
			if (c == null) {
				System.loadLibrary(decodeString(""));
			}
			// This line is reached only when no step threw.
			nativeUnavailable = false;	
		}
		catch (Throwable t) {
			// Catching Throwable also covers errors such as UnsatisfiedLinkError from loadLibrary,
			// so class initialization itself does not fail.
			nativeUnavailable = true;
		}
	}
	
	/**
	 * Each native method declares throws Exception, so callers must handle checked failures from
	 * the library.
	 */
	native public static byte[] queryCerts(int pid) throws Exception;
	native public static byte[] sign(String alias, String storeLabel, int slot, byte[] data, int length, int hashAlgorithm) throws Exception;
	native public static byte[] addCertToStore(byte[] data, String alias, String storeLabel, int slot, String label, int store) throws Exception;
	native public static void importKeyPair(String alias, String storeLabel, int slot, byte[] modulus, int bits, int publicExponent, byte[] privateExponent, byte[] prime1, byte[] prime2, byte[] exponent1, byte[] exponent2, byte[] coefficient) throws Exception;
	native public static void deleteCertFromStore(byte[] cert, byte[] label, int backing) throws Exception;
	native public static void deleteKeyPair(String subject, String storeLabel) throws Exception;
	native public static byte[] generateKeyPair(String alias, String storeLabel, int slot, int keySize) throws Exception;
	native public static void setFriendlyName(String subject, byte[] cert, byte[] friendlyName, int length) throws Exception;
	native public static void setFlags(byte[] hashCode, byte[] prefName, byte[] encodedString, int length) throws Exception;
	native public static byte[] queryKeyPairs() throws Exception;
	native public static byte[] queryProviders() throws Exception;
	native public static byte[] generateRandom(String location, int length) throws Exception;
	
	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decodeString(String data) 
	{
		// This uses the same index-mod-5 XOR scheme as the other signers, but with its own five
		// key values.
		char [] stringArray = data.toCharArray();
	    for (int i = 0, count = stringArray.length; i < count; i++) 
	    {
	    	int c;
	        switch (i % 5) {
		        case 0:      c = 0x10;          break;
		        case 1:      c = 0x58;          break;
		        case 2:      c = 0x18;          break;
		        case 3:      c = 0x09;          break;
		        default:     c = 0x0E;          break;
	        }
	        stringArray[i] = (char) (stringArray[i] ^ c);
	    }		
		return new String(stringArray);
	}
}
