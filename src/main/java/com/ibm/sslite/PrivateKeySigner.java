/*
 * Signs and decrypts with a software private key through the ProviderKeyStore held in store. The
 * key is fetched lazily from the store using the password from store.getName(label, true), then
 * cached. generateSignature builds a Signature algorithm name from mode and the low 16 bits of
 * algorithm, and rejects the raw flag and nonzero upper bits. Every failure becomes
 * KeyStoreError(1).
 */
package com.ibm.sslite;

import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

// PrivateKeySigner produces signatures using private keys and algorithms it is 
// passed.  This is used for keys that are handled by a JCA provider (software)

class PrivateKeySigner extends SignerBase
{
	/**
	 * This is null until first looked up; once set, it is shared by generateSignature and decrypt.
	 */
	PrivateKey privateKey;
	PrivateKeySigner(byte[] encoded, String label, PrivateKey privateKey) {
		super(encoded, null, label);
		// Kind is 2 when certificate bytes are given and 5 when they are null.
		kind = encoded != null ? 2:5;
		this.privateKey = privateKey;
	}
	
	/**
	 * Sign data using this signer through the provider of the store.
	 */
	public byte[] generateSignature(byte[] data, int offset, int length, int algorithm) 
	{
		try {
			String algName;
			Signature signature;
			// If store is of another type, the cast throws; the catch below turns that into
			// KeyStoreError(1).
			ProviderKeyStore jks = (ProviderKeyStore) store;
			
			// When the raw flag 0x10000 is set, this block is skipped and the call goes straight
			// to the final throw.
			if ((algorithm & 0x10000) == 0) {
				if (privateKey == null) {
					keyPassword = store.getName(label, true);
					privateKey = jks.getPrivateKey(label, keyPassword);
				}
				if (privateKey != null) {
					// For example, 0x20004 gives uniqueLenBits 2 and algorithm 4, which is then
					// rejected because a hash is requested.
					int uniqueLenBits = algorithm >>> 16;
					algorithm &= 0xFFFF;
					if (algorithm == 0) 
						algName = (mode == 0) ? decodeString(""):decodeString(""); 
					else 
					{
						/* errors thrown here are reported by the catch below */
						if (uniqueLenBits != 0)
							throw new KeyStoreError(1);
						// In mode 0 one name serves every hash; otherwise 5, 4 and 2 each have
						// their own name, and any other value fails.
						if (mode == 0) 
							algName = decodeString("");
						else if (algorithm == 5) 
							algName = decodeString("");
						else if (algorithm == 4) 
							algName = decodeString("");
						else if (algorithm == 2) 
							algName = decodeString("");
						else
							throw new KeyStoreError(1);
					}
					// The algorithm is resolved only within the store's named provider.
					signature = Signature.getInstance(algName, jks.providerName);
					signature.initSign(privateKey);
					signature.update(data, offset, length);
					return signature.sign();
				}
			}
		}
		catch (Throwable t) {
		}
		// This is reached when any step throws, the raw flag is set, or no key is found.
		throw new KeyStoreError(1);
	}
	byte[] decrypt(byte[] data, int offset, int length)
	{
		try {
			ProviderKeyStore jks = (ProviderKeyStore) store;
			if (mode != 0)
			{
				// Mode 0 refuses decryption; the key and keyPassword are fetched inline only when
				// no key is cached yet.
				if (privateKey != null || (privateKey = jks.getPrivateKey(label, keyPassword = store.getName(label, true))) != null)
				{
					Cipher cipher = Cipher.getInstance(decodeString(""), jks.providerName);
					cipher.init(Cipher.DECRYPT_MODE, privateKey);
					return cipher.doFinal(data, offset, length);
				}
			}
		}
		catch (Throwable t) {}
		throw new KeyStoreError(1);				
	}

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decodeString(String data) 
    {
        // This applies the same XOR scheme with this class's own five key values.
        char [] stringArray = data.toCharArray();
        for (int i = 0, count = stringArray.length; i < count; i++) 
        {
            int c;
            switch (i % 5) {
                case 0:      c = 0x36;          break;
                case 1:      c = 0x27;          break;
                case 2:      c = 0x36;          break;
                case 3:      c = 0x55;          break;
                default:     c = 0x3F;          break;
            }
            stringArray[i] = (char) (stringArray[i] ^ c);
        }       
        return new String(stringArray);
    }	
}
