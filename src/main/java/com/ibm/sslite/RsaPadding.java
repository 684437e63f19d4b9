package com.ibm.sslite;

// Padding for raw RSA signatures whose signer keeps the smaller of s and n - s
// (the X9.31 form): 6B BB .. BB BA, hash, hash id, CC.
final class RsaPadding
{
	// the block of bits/8 bytes for a SHA-1 hash, or null for another hash or a short key
	static byte[] pad(byte[] hash, int off, int len, int bits)
	{
		int k = bits / 8, j = k - len - 3;
		if (len != 20 || j < 0)
			return null;
		byte[] b = new byte[k];
		for (int i = 1; i < j; i++)
			b[i] = (byte) 0xBB;
		b[0] = (byte) (j == 0 ? 0x6A : 0x6B);
		b[j] = (byte) (j == 0 ? 0x6A : 0xBA);
		System.arraycopy(hash, off, b, j + 1, len);
		b[k - 2] = 0x33;	// SHA-1
		b[k - 1] = (byte) 0xCC;
		return b;
	}
}
