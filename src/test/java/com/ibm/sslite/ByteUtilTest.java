/*
 * Checks the ByteUtil primitives against the JDK's own providers: MD5 and SHA-1, RC4, DES, triple
 * DES and RC2 in CBC, RSA with PKCS#1 block types 1 and 2, Diffie-Hellman, DSA and a DER length
 * read. Each test builds repeatable input with bytes and compares the ByteUtil result with what
 * MessageDigest, Cipher or Signature compute or accept. Where ByteUtil keeps state in a caller's
 * array, such as a hash state, an RC4 key or a CBC chain, the test splits the data over several
 * calls so that state must carry from one call to the next.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class ByteUtilTest
{
	/**
	 * Fills n bytes with i * 7 + 1 cut to a byte (1, 8, 15, ...), so the data wraps past 255 for
	 * long inputs and is the same on every run.
	 */
	static byte[] bytes(int n)
	{
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7 + 1);
		return b;
	}

	@Test
	void hashesAbsorbBlocksAndDigestTwiceFromOneState() throws Exception
	{
		byte[] data = bytes(188);
		for (String alg : new String[] { "MD5", "SHA-1" }) {
			boolean sha = alg.equals("SHA-1");
			int n = sha ? 20 : 16;
			// The state arrays are handed in at 86 ints for SHA-1 and 21 for MD5, and the state
			// returned by the init call is what the calls below pass on.
			int[] s = sha ? ByteUtil.sha1Init(new int[86]) : ByteUtil.md5Init(new int[21]);
			byte[] out = new byte[n + 2], again = new byte[n + 2], fresh = new byte[n];
			if (sha) {
				// A null output only absorbs the first 128 bytes, two 64-byte blocks. The next
				// call adds the last 60 and writes the digest at offset 2. The same finishing call
				// repeated must give the same digest from the same state. A null state hashes 100
				// bytes in one go.
				ByteUtil.sha1(s, data, 0, 128, null, 0);
				ByteUtil.sha1(s, data, 128, 60, out, 2);
				ByteUtil.sha1(s, data, 128, 60, again, 2);
				ByteUtil.sha1(null, data, 0, 100, fresh, 0);
			} else {
				ByteUtil.md5(s, data, 0, 128, null, 0);
				ByteUtil.md5(s, data, 128, 60, out, 2);
				ByteUtil.md5(s, data, 128, 60, again, 2);
				ByteUtil.md5(null, data, 0, 100, fresh, 0);
			}
			// The split digest must equal one JDK digest of all 188 bytes. The two leading zero
			// bytes of out and again are left as they were, so the whole-array comparison also
			// checks that nothing was written before offset 2.
			byte[] want = MessageDigest.getInstance(alg).digest(data);
			assertArrayEquals(want, Arrays.copyOfRange(out, 2, n + 2), alg);
			assertArrayEquals(out, again, alg);
			assertArrayEquals(MessageDigest.getInstance(alg).digest(Arrays.copyOf(data, 100)), fresh, alg);
		}
	}

	@Test
	void rc4KeepsItsStreamAcrossCalls() throws Exception
	{
		byte[] key = bytes(16), data = bytes(100), want;
		Cipher c = Cipher.getInstance("ARCFOUR");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		want = c.doFinal(data);
		// One key schedule is reused for both calls. Encrypting 40 and then 60 bytes in place must
		// match a single 100-byte JDK encryption, so k has to carry the keystream position between
		// calls.
		byte[] k = ByteUtil.rc4key(key, 0, 16);
		ByteUtil.rc4(k, data, 0, 40, data, 0);
		ByteUtil.rc4(k, data, 40, 60, data, 40);
		assertArrayEquals(want, data);
	}

	// DES, triple DES and RC2 in CBC, in place, split over two calls each way
	@Test
	void blockCiphersChainThroughIv() throws Exception
	{
		// The key length picks the cipher: 8 bytes for DES, 24 for triple DES, and 16 for RC2 with
		// 64 effective bits, the same 64 that is passed to rc2key below.
		for (int keyLen : new int[] { 8, 24, 16 }) {
			String alg = keyLen == 8 ? "DES" : keyLen == 24 ? "DESede" : "RC2";
			byte[] key = bytes(keyLen), plain = bytes(48), iv = bytes(8), data = plain.clone();
			AlgorithmParameterSpec spec = keyLen == 16 ? new RC2ParameterSpec(64, iv) : new IvParameterSpec(iv);
			Cipher c = Cipher.getInstance(alg + "/CBC/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), spec);
			byte[] want = c.doFinal(plain);
			// data is first encrypted in place, then decrypted back in place. chain restarts from
			// the IV for each direction and goes through both 24-byte calls, so the block at
			// offset 24 must chain from the last ciphertext block of the first call.
			for (boolean enc : new boolean[] { true, false }) {
				byte[] chain = iv.clone();
				int[] k = keyLen == 16 ? ByteUtil.rc2key(enc, key, 0, 16, 64) : ByteUtil.desKey(enc, key, 0, keyLen);
				for (int off = 0; off < 48; off += 24)
					if (keyLen == 16)
						ByteUtil.rc2(enc, k, chain, data, off, 24, data, off);
					else
						ByteUtil.des(enc, k, chain, data, off, 24, data, off);
				assertArrayEquals(enc ? want : plain, data, alg);
			}
		}
	}

	@Test
	void rsaEncryptsForJdkAndSignsWhatJdkVerifies() throws Exception
	{
		// As the RSAPrivateCrtKeySpec below takes them, k holds the modulus, private exponent,
		// public exponent, both primes and the CRT values, and pub keeps only the modulus and
		// public exponent. Blocks are 64 bytes, as bad below shows, so a 48-byte secret fits with
		// its padding.
		BigInteger[] k = ByteUtil.generateRsaKey(64, true, true), pub = { k[0], k[2] };
		KeyFactory kf = KeyFactory.getInstance("RSA");
		byte[] secret = bytes(48);
		byte[] enc = ByteUtil.rsaCrypt(true, 2, pub, secret, 0, 48);
		assertArrayEquals(secret, ByteUtil.rsaCrypt(false, 2, k, enc, 0, enc.length));
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, kf.generatePrivate(new RSAPrivateCrtKeySpec(k[0], k[2], k[1], k[3], k[4], k[5], k[6], k[7])));
		assertArrayEquals(secret, c.doFinal(enc));
		byte[] bad = bytes(64);	// 00 08 ..: not a type 2 block
		bad[0] = 0;
		// Raising bad to the public exponent gives a ciphertext that decrypts to exactly that
		// block, and rsaCrypt must answer the wrong block type with null rather than with data.
		enc = new BigInteger(1, bad).modPow(k[2], k[0]).toByteArray();
		assertNull(ByteUtil.rsaCrypt(false, 2, k, enc, 0, enc.length));

		// type 1: DigestInfo of a SHA-1 hash
		byte[] data = bytes(30), info = new byte[35];
		// info is this 15-byte DigestInfo prefix followed by the 20-byte SHA-1 hash, 35 bytes in
		// all, which is the form that SHA1withRSA verification checks.
		System.arraycopy(new BigInteger("3021300906052b0e03021a05000414", 16).toByteArray(), 0, info, 0, 15);
		System.arraycopy(MessageDigest.getInstance("SHA-1").digest(data), 0, info, 15, 20);
		// Type 1 with the full key k signs. Type 1 with pub must then recover info exactly.
		byte[] sig = ByteUtil.rsaCrypt(true, 1, k, info, 0, 35);
		Signature v = Signature.getInstance("SHA1withRSA");
		v.initVerify(kf.generatePublic(new RSAPublicKeySpec(k[0], k[2])));
		v.update(data);
		assertTrue(v.verify(sig));
		assertArrayEquals(info, ByteUtil.rsaCrypt(false, 1, pub, sig, 0, sig.length));
	}

	@Test
	void dhAgreesOnBothSides()
	{
		// Null group values make the first call create p and g at a[0] and a[1], and the second
		// call reuses them. The last assertion shows that index 3 is each side's secret exponent
		// and index 2 the public value sent to the peer, so both sides must reach g^(xa*xb) mod p.
		BigInteger[] a = ByteUtil.generateDhKey(null, null, 64, false);
		BigInteger[] b = ByteUtil.generateDhKey(a[0], a[1], 64, false);
		byte[] z = ByteUtil.dhAgree(a, b[2], false);
		assertArrayEquals(z, ByteUtil.dhAgree(b, a[2], false));
		assertEquals(a[1].modPow(a[3].multiply(b[3]), a[0]), new BigInteger(1, z));
	}

	@Test
	void dsaSignsWhatJdkVerifies() throws Exception
	{
		// The DSAPublicKeySpec below places p, q and g at indices 0 to 2 and the public y at index
		// 4. The checks on given show that index 3 is the private x, with 0 < x < q and y = g^x
		// mod p.
		BigInteger[] k = ByteUtil.generateDsaKey(64, null);
		byte[] data = bytes(50), hash = MessageDigest.getInstance("SHA-1").digest(data);
		byte[] sig = ByteUtil.dsaSign(k, hash, 0, 20);
		Signature v = Signature.getInstance("SHA1withDSA");
		v.initVerify(KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(k[4], k[0], k[1], k[2])));
		v.update(data);
		assertTrue(v.verify(sig));
		BigInteger[] pub = { k[0], k[1], k[2], k[4] };
		assertTrue(ByteUtil.dsaVerify(pub, hash, 0, 20, sig, 0));
		// Flipping one bit of the hash must make the same signature fail.
		hash[0] ^= 1;
		assertFalse(ByteUtil.dsaVerify(pub, hash, 0, 20, sig, 0));
		// over given parameters the JDK's generator refuses: p of 1024 bits, q of 224
		Random random = new Random(1);
		BigInteger q = BigInteger.probablePrime(224, random), p;
		do
			p = new BigInteger(800, random).setBit(799).clearBit(0).multiply(q).add(BigInteger.ONE);
		while (p.bitLength() != 1024 || !p.isProbablePrime(40));
		BigInteger g = BigInteger.TWO.modPow(p.subtract(BigInteger.ONE).divide(q), p);
		// When parameters are given, generateDsaKey keeps p, q and g exactly as passed and only
		// makes the key pair.
		BigInteger[] given = ByteUtil.generateDsaKey(128, new BigInteger[] { p, q, g });
		assertEquals(Arrays.asList(p, q, g), Arrays.asList(given).subList(0, 3));
		assertTrue(given[3].signum() > 0 && given[3].compareTo(q) < 0);
		assertEquals(g.modPow(given[3], p), given[4]);
	}

	@Test
	void derLengthReadsLongForm()
	{
		int[] end = new int[1];
		assertEquals(4, ByteUtil.decodeLength(new byte[] { 0x30, (byte) 0x82, 1, 0 }, 0, end));
		assertEquals(260, end[0]);
	}
}
