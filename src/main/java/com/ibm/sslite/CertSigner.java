/*
 * Signs data through the native key store for a certificate entry. One constructor takes key
 * parameters plus alias, store label and slot; the other takes certificate bytes and a chain.
 * generateSignature accepts only kinds 2 and 5. It hashes the input when a hash is requested, then
 * passes a mechanism code to NativeKeyStore.signData. After one failure of a matching exception
 * class, it calls a static method by reflection and retries once.
 */
package com.ibm.sslite;

import java.lang.reflect.Method;
import java.math.BigInteger;

class CertSigner extends SignerBase
{
	int slot;
	byte[][] certificates;
	String alias, storeLabel;
	static Class helperClass;
		
	CertSigner(ObjectStore store, BigInteger[] keyParams, String label, String alias, 
				String storeLabel, int slot) 
	{
		super(keyParams, null, label);
		this.store = store;
		this.alias = alias;
		this.storeLabel = storeLabel;
		this.slot = slot;
	}

	CertSigner(ObjectStore store, byte[] certificate, String label, byte[][] certificates) 
	{
		super(certificate, label);
		this.store = store;
		this.certificates = certificates;
	}

	public synchronized int checkFlags(Criteria criteria, boolean didMatch, boolean hasWildcard) 
	{
		// A matched entry cannot pass this check; only unmatched calls reach the base logic.
		if (didMatch)
			throw new KeyStoreError(1);
		return super.checkFlags(criteria, didMatch, hasWildcard);
	}

	public byte[] generateSignature(byte[] data, int offset, int length, int algorithmRef) 
	{
		if (kind != 2 && kind != 5)
			throw new KeyStoreError(1);
		// The low 16 bits select the hash; bit 16 requests raw signing and is rejected below,
		// after any hashing has run.
		int algorithm = algorithmRef & 0xFFFF;
		
		/* prepare the data for the requested hash algorithm */
		if (algorithm != 0) {
			// Offset and length are reset so that signData reads the whole digest instead of the
			// caller's slice.
			data = hashData(data, offset, length, algorithm, 0);
			offset = 0;
			length = data.length;
		}
		
		if ((algorithmRef & 0x10000) != 0)
			throw new KeyStoreError(1);
		
		boolean retried = false;
		while (true) {
			try {
				// Mechanism choice: algorithm 4 gives 32771 and 5 gives 32772; any other value,
				// including 0, gives 32776.
				if (algorithm == 4)
					return NativeKeyStore.signData(data, offset, length, this, 32771);
				return NativeKeyStore.signData(data, offset, length, this, algorithm == 5 ? 32772 : 32776);
			}
			catch (Throwable t) {
				/* on a matching failure, call a static method by reflection once and retry */
				if (retried || !t.getClass().getName().equals(decodeString("")))
					throw new KeyStoreError(15);
				try {
					Class c = Class.forName(decodeString(""));
					// The loaded class is cached in a static field, so it is looked up at most
					// once for all instances.
					if (helperClass == null)
						helperClass = loadClass(decodeString(""));
					Method m = c.getMethod(decodeString(""), new Class[] { helperClass });
					m.invoke(c, new Object[] { decodeString("") });
				}
				catch (Exception e) {
					// the signing is retried either way
				}
				// With this flag set, a second failure of any kind ends in KeyStoreError(15), so
				// signing is tried at most twice.
				retried = true;
			}
		}
	}
	
	/**
	 * Loads the given class
	 */
	static Class loadClass(String className)
	{
		try {
			// A missing class is rethrown as NoClassDefFoundError, which is unchecked.
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
		
	/**
	 * Signing with this entry needs no login first.
	 */
	boolean requiresLogin() {
		return false;
	}	
    /**
     * Decodes an obfuscated string constant.
     */
    private static String decodeString(String data) 
    {
        // Each character is XORed with one of five key values picked by its index mod 5; for
        // example, index 7 uses the case 2 value, and decoding twice gives back the input.
        char [] stringArray = data.toCharArray();
        for (int i = 0, count = stringArray.length; i < count; i++) 
        {
            int c;
            switch (i % 5) {
                case 0:      c = 0x50;          break;
                case 1:      c = 0x2C;          break;
                case 2:      c = 0x29;          break;
                case 3:      c = 0x3E;          break;
                default:     c = 0x7E;          break;
            }
            stringArray[i] = (char) (stringArray[i] ^ c);
        }       
        return new String(stringArray);
    }	
}
