package com.ibm.sslite;

import java.security.PrivateKey;

/**
 * A private key held as encoded bytes.
 */
class SslPrivateKey implements PrivateKey {

    byte [] encodedKey;
    private ProviderKeyStore owner;
    String keyAlgorithm;

    public SslPrivateKey(ProviderKeyStore owner, byte[] encodedKey, int algorithm) {
        super();
        this.owner = owner;
        this.encodedKey = encodedKey;
        this.keyAlgorithm = algorithm == 1 ?
                xorDecode ("") : xorDecode ("");
    }

    /**
     * Gets the standard algorithm name for the private key.
     * 
     * @return String holding standard algorithm name.
     */
    public String getAlgorithm() {
        return this.keyAlgorithm;
    }

    /**
     * Gets the encoding format of the key.
     * 
     * @return format of private key
     */
    public String getFormat() {
        return xorDecode("");
    }

    /**
     * Gets the encoded key bytes for the private key.
     * 
     * @return an array of encoded key bytes.
     */
	public byte [] getEncoded() {
		return this.encodedKey ;
	}
	
	private static String xorDecode(String s) {
		char[] b = s.toCharArray();
		for (int i = 0; i < b.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 0x1f;
					break;
				case 1:
					key = 0x57;
					break;
				case 2:
					key = 0x26;
					break;
				case 3:
					key = 0x3b;
					break;
				default:
					key = 0x67;
					break;
			}
			b[i] ^= key;
		}
		return new String(b);
	}

}
