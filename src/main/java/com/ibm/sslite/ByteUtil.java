package com.ibm.sslite;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// The engine's crypto and byte helpers: hashes over an int[] state, the record
// ciphers, RSA, DH and DSA over BigInteger arrays, DER lengths and big-endian ints.
//
// Key arrays: RSA private [n, d, e, p, q, d mod p-1, d mod q-1, q^-1 mod p],
// RSA public [n, e]; DH [p, g, y, x]; DSA private [p, q, g, x, y], public [p, q, g, y].
final class ByteUtil
{
	private static final BigInteger ONE = BigInteger.ONE;

	// ---- MD5 and SHA-1 ----
	// state: chaining values, the count of absorbed bytes, then the block words

	private static final int[] MD5_T = new int[64];
	private static final int[] MD5_R = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
	static {
		for (int i = 0; i < 64; i++)
			MD5_T[i] = (int) (long) (StrictMath.abs(StrictMath.sin(i + 1)) * 4294967296.0);
	}

	static int[] md5Init(int[] s)
	{
		s[0] = 0x67452301; s[1] = 0xefcdab89; s[2] = 0x98badcfe; s[3] = 0x10325476;
		s[4] = 0;
		return s;
	}

	static int[] sha1Init(int[] s)
	{
		md5Init(s);
		s[4] = 0xc3d2e1f0;
		s[5] = 0;
		return s;
	}

	// out null: absorbs the whole 64 byte blocks of the data into s;
	// else writes the digest of all absorbed plus the data at out[outOff..], s unchanged
	static void md5(int[] s, byte[] in, int off, int len, byte[] out, int outOff)
	{
		hash(false, s == null ? md5Init(new int[21]) : s, in, off, len, out, outOff);
	}

	static void sha1(int[] s, byte[] in, int off, int len, byte[] out, int outOff)
	{
		hash(true, s == null ? sha1Init(new int[86]) : s, in, off, len, out, outOff);
	}

	private static void hash(boolean sha, int[] s, byte[] in, int off, int len, byte[] out, int outOff)
	{
		int h = sha ? 5 : 4, whole = len & ~63;
		if (out != null)
			s = s.clone();
		for (int i = 0; i < whole; i += 64)
			block(sha, s, in, off + i);
		s[h] += whole;
		if (out == null)
			return;
		// pad the rest with 0x80, zeros and the bit count
		int rest = len - whole;
		byte[] tail = new byte[rest < 56 ? 64 : 128];
		System.arraycopy(in, off + whole, tail, 0, rest);
		tail[rest] = (byte) 0x80;
		long bits = ((s[h] & 0xffffffffL) + rest) << 3;
		for (int i = 0; i < 8; i++)
			tail[sha ? tail.length - 1 - i : tail.length - 8 + i] = (byte) (bits >>> (8 * i));
		for (int i = 0; i < tail.length; i += 64)
			block(sha, s, tail, i);
		for (int i = 0; i < h * 4; i++)
			out[outOff + i] = (byte) (s[i >> 2] >>> (sha ? 24 - 8 * (i & 3) : 8 * (i & 3)));
	}

	private static void block(boolean sha, int[] s, byte[] b, int off)
	{
		int w = sha ? 6 : 5;
		for (int i = 0; i < 16; i++, off += 4)
			s[w + i] = sha ? getInt(b, off, 4)
				: (b[off] & 255) | (b[off + 1] & 255) << 8 | (b[off + 2] & 255) << 16 | b[off + 3] << 24;
		int a = s[0], bb = s[1], c = s[2], d = s[3], e = s[4], f, t;
		if (!sha) {
			for (int i = 0; i < 64; i++) {
				int r = i >> 4, g;
				if (r == 0) { f = (bb & c) | (~bb & d); g = i; }
				else if (r == 1) { f = (d & bb) | (~d & c); g = 5 * i + 1; }
				else if (r == 2) { f = bb ^ c ^ d; g = 3 * i + 5; }
				else { f = c ^ (bb | ~d); g = 7 * i; }
				t = d; d = c; c = bb;
				bb += Integer.rotateLeft(a + f + MD5_T[i] + s[w + (g & 15)], MD5_R[r * 4 + (i & 3)]);
				a = t;
			}
		} else {
			for (int i = 16; i < 80; i++)
				s[w + i] = Integer.rotateLeft(s[w + i - 3] ^ s[w + i - 8] ^ s[w + i - 14] ^ s[w + i - 16], 1);
			for (int i = 0; i < 80; i++) {
				if (i < 20) f = ((bb & c) | (~bb & d)) + 0x5a827999;
				else if (i < 40) f = (bb ^ c ^ d) + 0x6ed9eba1;
				else if (i < 60) f = ((bb & c) | (bb & d) | (c & d)) + 0x8f1bbcdc;
				else f = (bb ^ c ^ d) + 0xca62c1d6;
				t = Integer.rotateLeft(a, 5) + f + e + s[w + i];
				e = d; d = c; c = Integer.rotateLeft(bb, 30); bb = a; a = t;
			}
			s[4] += e;
		}
		s[0] += a; s[1] += bb; s[2] += c; s[3] += d;
	}

	// ---- record ciphers ----

	// RC4 key state: the permutation, then i and j
	static byte[] rc4key(byte[] k, int off, int len)
	{
		byte[] s = new byte[258];
		for (int i = 0; i < 256; i++)
			s[i] = (byte) i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + k[off + i % len]) & 255;
			byte t = s[i]; s[i] = s[j]; s[j] = t;
		}
		return s;
	}

	static void rc4(byte[] s, byte[] in, int off, int len, byte[] out, int outOff)
	{
		int i = s[256] & 255, j = s[257] & 255;
		for (int n = 0; n < len; n++) {
			i = (i + 1) & 255;
			byte t = s[i];
			j = (j + t) & 255;
			s[i] = s[j]; s[j] = t;
			out[outOff + n] = (byte) (in[off + n] ^ s[(s[i] + t) & 255]);
		}
		s[256] = (byte) i;
		s[257] = (byte) j;
	}

	// a block cipher key as [RC2 effective key bits, key bytes...], for both directions;
	// DES takes 8 key bytes, triple DES 24
	static int[] desKey(boolean encrypt, byte[] k, int off, int len)
	{
		int[] key = new int[len + 1];
		for (int i = 0; i < len; i++)
			key[i + 1] = k[off + i];
		return key;
	}

	static int[] rc2key(boolean encrypt, byte[] k, int off, int len, int bits)
	{
		int[] key = desKey(encrypt, k, off, len);
		key[0] = bits;
		return key;
	}

	// CBC over whole 8 byte blocks; iv carries the chain to the next call
	static void des(boolean encrypt, int[] key, byte[] iv, byte[] in, int off, int len, byte[] out, int outOff)
	{
		cbc(key.length == 9 ? "DES" : "DESede", new IvParameterSpec(iv), encrypt, key, iv, in, off, len, out, outOff);
	}

	static void rc2(boolean encrypt, int[] key, byte[] iv, byte[] in, int off, int len, byte[] out, int outOff)
	{
		cbc("RC2", new RC2ParameterSpec(key[0], iv), encrypt, key, iv, in, off, len, out, outOff);
	}

	private static void cbc(String alg, AlgorithmParameterSpec spec, boolean encrypt, int[] key, byte[] iv,
			byte[] in, int off, int len, byte[] out, int outOff)
	{
		if ((len &= ~7) == 0)
			return;
		byte[] k = new byte[key.length - 1], last = new byte[8];
		for (int i = 0; i < k.length; i++)
			k[i] = (byte) key[i + 1];
		System.arraycopy(in, off + len - 8, last, 0, 8);
		try {
			Cipher c = Cipher.getInstance(alg + "/CBC/NoPadding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, alg), spec);
			c.doFinal(in, off, len, out, outOff);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		System.arraycopy(encrypt ? out : last, encrypt ? outOff + len - 8 : 0, iv, 0, 8);
	}

	// ---- RSA ----

	// a key of len bytes with e = 65537 (f4) or 3; crt adds p, q and the CRT values
	static BigInteger[] generateRsaKey(int len, boolean crt, boolean f4)
	{
		BigInteger e = BigInteger.valueOf(f4 ? 65537 : 3), p, q, n, phi;
		do {
			p = BigInteger.probablePrime(len * 4, EntropyPool.random);
			q = BigInteger.probablePrime(len * 4, EntropyPool.random);
			n = p.multiply(q);
			phi = p.subtract(ONE).multiply(q.subtract(ONE));
		} while (n.bitLength() != len * 8 || p.equals(q) || !phi.gcd(e).equals(ONE));
		BigInteger d = e.modInverse(phi);
		if (!crt)
			return new BigInteger[] { n, d, e };
		return new BigInteger[] { n, d, e, p, q, d.mod(p.subtract(ONE)), d.mod(q.subtract(ONE)), q.modInverse(p) };
	}

	// PKCS#1 v1.5 block type 1 or 2, or raw (0). Type 2 encrypts with the public
	// exponent and decrypts with the private one; type 1 and raw the other way round
	// (sign and verify). Decrypting a bad block gives null.
	static byte[] rsaCrypt(boolean encrypt, int type, BigInteger[] key, byte[] data, int off, int len)
	{
		BigInteger n = key[0], x = encrypt == (type == 2) ? key[key.length == 2 ? 1 : 2] : key[1];
		int k = (n.bitLength() + 7) / 8;
		if (encrypt) {
			byte[] b = new byte[k];
			System.arraycopy(data, off, b, k - len, len);
			if (type != 0) {
				b[1] = (byte) type;
				for (int i = 2; i < k - len - 1; i++)
					while ((b[i] = type == 1 ? (byte) 0xff : (byte) EntropyPool.random.nextInt()) == 0);
			}
			return toBytes(new BigInteger(1, b).modPow(x, n), k);
		}
		byte[] b = toBytes(new BigInteger(1, data, off, len).modPow(x, n), k);
		if (type == 0)
			return b;
		int i = 2;
		while (i < k && b[i] != 0 && (type == 2 || b[i] == (byte) 0xff))
			i++;
		if (b[0] != 0 || b[1] != type || i < 10 || i == k || b[i] != 0)
			return null;
		byte[] r = new byte[k - i - 1];
		System.arraycopy(b, i + 1, r, 0, r.length);
		return r;
	}

	// ---- Diffie-Hellman and DSA ----

	// a DH key over (p, g), or over a group of len bytes when p is null (the flag is not used)
	static BigInteger[] generateDhKey(BigInteger p, BigInteger g, int len, boolean unused)
	{
		KeyPair kp = keyPair("DH", p == null ? null : new DHParameterSpec(p, g), len);
		DHParameterSpec s = ((DHPublicKey) kp.getPublic()).getParams();
		return new BigInteger[] { s.getP(), s.getG(), ((DHPublicKey) kp.getPublic()).getY(),
			((DHPrivateKey) kp.getPrivate()).getX() };
	}

	// the shared secret y^x mod p, without leading zeros unless pad asks for p's length
	static byte[] dhAgree(BigInteger[] key, BigInteger y, boolean pad)
	{
		BigInteger z = y.modPow(key[3], key[0]);
		return toBytes(z, ((pad ? key[0] : z).bitLength() + 7) / 8);
	}

	// a DSA key over params [p, q, g] (x at random in [1, q-1], y = g^x mod p, for any sizes
	// of p and q), or over new parameters of len bytes when null
	static BigInteger[] generateDsaKey(int len, BigInteger[] params)
	{
		if (params != null) {
			BigInteger x = randomBelow(params[1]);
			return new BigInteger[] { params[0], params[1], params[2], x, params[2].modPow(x, params[0]) };
		}
		KeyPair kp = keyPair("DSA", null, len);
		DSAParams s = ((DSAPublicKey) kp.getPublic()).getParams();
		return new BigInteger[] { s.getP(), s.getQ(), s.getG(), ((DSAPrivateKey) kp.getPrivate()).getX(),
			((DSAPublicKey) kp.getPublic()).getY() };
	}

	private static KeyPair keyPair(String alg, AlgorithmParameterSpec spec, int len)
	{
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
			if (spec == null)
				g.initialize(len * 8, EntropyPool.random);
			else
				g.initialize(spec, EntropyPool.random);
			return g.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	// a random number in [1, q-1]
	private static BigInteger randomBelow(BigInteger q)
	{
		return new BigInteger(q.bitLength() + 64, EntropyPool.random).mod(q.subtract(ONE)).add(ONE);
	}

	// the DER signature SEQUENCE { r, s } of a hash with a private key [p, q, g, x, y]
	static byte[] dsaSign(BigInteger[] key, byte[] hash, int off, int len)
	{
		BigInteger p = key[0], q = key[1], z = new BigInteger(1, hash, off, len), r, s;
		do {
			BigInteger k = randomBelow(q);
			r = key[2].modPow(k, p).mod(q);
			s = k.modInverse(q).multiply(z.add(key[3].multiply(r))).mod(q);
		} while (r.signum() == 0 || s.signum() == 0);
		byte[] rb = r.toByteArray(), sb = s.toByteArray(), b = new byte[6 + rb.length + sb.length];
		b[0] = 0x30;
		b[1] = (byte) (b.length - 2);
		b[2] = 2;
		b[3] = (byte) rb.length;
		System.arraycopy(rb, 0, b, 4, rb.length);
		b[4 + rb.length] = 2;
		b[5 + rb.length] = (byte) sb.length;
		System.arraycopy(sb, 0, b, 6 + rb.length, sb.length);
		return b;
	}

	// checks a DER signature at sig[sigOff..] of a hash; key ends with y
	static boolean dsaVerify(BigInteger[] key, byte[] hash, int off, int len, byte[] sig, int sigOff)
	{
		BigInteger p = key[0], q = key[1], y = key[key.length - 1];
		BigInteger[] rs = decodeParams(sig, sigOff, null);
		BigInteger r = rs[0], s = rs[1];
		if (r.signum() <= 0 || s.signum() <= 0 || r.compareTo(q) >= 0 || s.compareTo(q) >= 0)
			return false;
		BigInteger w = s.modInverse(q), u1 = new BigInteger(1, hash, off, len).multiply(w).mod(q);
		return key[2].modPow(u1, p).multiply(y.modPow(r.multiply(w).mod(q), p)).mod(p).mod(q).equals(r);
	}

	// the INTEGERs of the DER SEQUENCE at b[off..] (DSA parameters p, q, g, or r, s);
	// end, when given, gets the offset after the SEQUENCE
	static BigInteger[] decodeParams(byte[] b, int off, int[] end)
	{
		int[] e = new int[1];
		if (b[off] != 0x30)
			throw new IllegalArgumentException();
		int p = decodeLength(b, off, e), stop = e[0], n = 0;
		BigInteger[] v = new BigInteger[(stop - p) / 3];
		while (p < stop) {
			if (b[p] != 2)
				throw new IllegalArgumentException();
			int c = decodeLength(b, p, e);
			v[n++] = new BigInteger(b, c, e[0] - c);
			p = e[0];
		}
		if (end != null)
			end[0] = stop;
		return Arrays.copyOf(v, n);
	}

	// ---- DER and bytes ----

	// for the DER element whose tag is at b[off]: its content offset; end[0] gets the offset after it
	static int decodeLength(byte[] b, int off, int[] end)
	{
		int len = b[++off] & 255;
		if (len > 127) {
			int n = len & 127;
			len = getInt(b, off + 1, n);
			off += n;
		}
		end[0] = off + 1 + len;
		return off + 1;
	}

	// the big-endian int of len bytes at b[off..]
	static int getInt(byte[] b, int off, int len)
	{
		int v = 0;
		while (--len >= 0)
			v = v << 8 | b[off++] & 255;
		return v;
	}

	static int readInt(byte[] b, int off)
	{
		return getInt(b, off, 4);
	}

	// writes v big-endian as 4 bytes at b[off..]
	static void putInt(int v, byte[] b, int off)
	{
		msbf2(v >>> 16, b, off);
		msbf2(v, b, off + 2);
	}

	static void msbf2(int v, byte[] b, int off)
	{
		b[off] = (byte) (v >>> 8);
		b[off + 1] = (byte) v;
	}

	static int msbf2(byte[] b, int off)
	{
		return getInt(b, off, 2);
	}

	static boolean cmp(byte[] a, int aOff, byte[] b, int bOff, int len)
	{
		while (--len >= 0)
			if (a[aOff++] != b[bOff++])
				return false;
		return true;
	}

	static void randomBytes(byte[] b, int off, int len)
	{
		byte[] r = new byte[len];
		EntropyPool.random.nextBytes(r);
		System.arraycopy(r, 0, b, off, len);
	}

	// each char of s as one byte
	static byte[] decodeBytes(String s)
	{
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) s.charAt(i);
		return b;
	}

	// v as exactly k big-endian bytes
	private static byte[] toBytes(BigInteger v, int k)
	{
		byte[] m = v.toByteArray(), b = new byte[k];
		int n = Math.min(k, m.length);
		System.arraycopy(m, m.length - n, b, k - n, n);
		return b;
	}
}
