package com.ibm.sslite;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;

// HardwareKeySigner produces signatures using private keys and algorithms it is 
// passed.  This is used for keys that are held on a PKCS#11 token
class HardwareKeySigner extends SignerBase
{
	PKCS11Object certObject, keyObject;
	boolean sensitive;
	
	HardwareKeySigner(ObjectStore store, PKCS11Object certObject, String label, byte[] encoded, PKCS11Object keyObject)
	{
		super(encoded, null, label);
		kind = 2;
		this.store = store;
		this.certObject = certObject;
		this.keyObject = keyObject;
		sensitive = keyObject.getBoolAttributeValue(259);
	}
	HardwareKeySigner(ObjectStore store, PKCS11Object certObject, String label, byte[] encoded)
	{
		super(encoded, label);
		this.store = store;
		this.certObject = certObject;
	}    
	HardwareKeySigner(ObjectStore store, String label, PKCS11Object privateKey)
	{
		super(readRsaParams(privateKey), null, label);
		kind = 5;
		this.store = store;
		this.keyObject = privateKey;
		sensitive = keyObject.getBoolAttributeValue(259);
	}
	static BigInteger[] readRsaParams(PKCS11Object privateKey) {
		BigInteger[] keyParams = { privateKey.getBigIntegerAttributeValue(288), null };
		try { keyParams[1] = privateKey.getBigIntegerAttributeValue(290);			
		} catch (Throwable t) { keyParams[1] = Pkcs11Token.DEFAULT_EXPONENT; }
		return keyParams;
	}
	boolean requiresLogin() {
		return ((mode != 0) && (keyObject != null)) && sensitive;
	}
	public byte[] generateSignature(byte[] data, int offset, int length, int algorithm) 
	{
		if (keyObject == null)
			throw new KeyStoreError(1);
		if (mode != 1)
			throw new KeyStoreError(11);
		
		int alglen = this.length;
		byte[] sigData = new byte[alglen];
		
		/* prepare the data for the requested hash algorithm */
		if ((algorithm & 0xFFFF) != 0) {
			data = hashData(data, offset, length, algorithm & 0xFFFF, 
					(algorithm >>> 16) != 0 ? 0: 1);
			offset = 0;
			length = data.length;
		}
		
		/* raw RSA: pad, sign, then keep the smaller of s and n - s */
		if ((algorithm & 0x10000) != 0) {
			if ((data = RsaPadding.pad(data, offset, length, alglen * 8)) == null)
				return null;
			keyObject.getSession().signInit(3, null, keyObject);
			length = keyObject.getSession().sign(data, 0, data.length, sigData, 0);
			if (length < sigData.length)
				HardwareKeySigner.padRight(sigData, 0, length, sigData); 
			
			BigInteger S = new BigInteger(1, sigData);
			if (S.multiply(BigInteger.valueOf(2)).compareTo(publicKey[0]) == 1)
				S = publicKey[0].subtract(S);				
			byte[] sBytes = S.toByteArray(); 
			padRight(sBytes, 0, sBytes.length, sigData); 						
		}			
		else {
			keyObject.getSession().signInit(1, null, keyObject);
			length = keyObject.getSession().sign(data, offset, length, sigData, 0);
			if (length < sigData.length)
				padRight(sigData, 0, length, sigData);			
		}
		return sigData;
	}
	
	/**
	 * Puts the arguments in right justified order. If the source array is larger than the target, 
	 * the data is clipped at its length, not the target's length (essentially clipping on the left
	 * of the source.)  If the source is smaller than the target, the source is placed at the position 
	 * that would align the source end and target end, pre-padding the target with zeros. 
	 * <p>
	 * Will throw exceptions if anything is null
	 */
	static void padRight(byte[] source, int offset, int length, byte[] target) 
	{
		for (int i=target.length -1, j=length-1; i >= 0; i--, j--) 
			target[i] = (byte) (j >= 0 ? source[offset+j]:0);
	}

	byte[] decrypt(byte[] data, int offset, int length)
	{
		keyObject.getSession().decryptInit(1, null, keyObject);
		byte[] decryptedBytes = new byte[this.length];
		length = keyObject.getSession().decrypt(data, offset, length, decryptedBytes, 0);
		byte[] clean = new byte[length];
		System.arraycopy(decryptedBytes, 0, clean, 0, length);
		return clean;
	}
	
	public synchronized int checkFlags(Criteria criteria, boolean didMatch, boolean hasWildcard) 
	{
		if (didMatch)
			throw new KeyStoreError(1);
		return super.checkFlags(criteria, didMatch, hasWildcard);
	}
	
}
