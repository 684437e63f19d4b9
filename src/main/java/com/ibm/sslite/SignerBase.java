package com.ibm.sslite;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;

/**
 * A node of an ObjectStore: an X.509 certificate, a private key, or both.
 * Nodes are linked to their issuer through <code>next</code>; a chain ends
 * at a node whose issuer is itself or unknown.
 */
public class SignerBase
{
	public static boolean flagSwitch;

	/** The store that holds this node. */
	ObjectStore store;
	Object context;
	/** 0 certificate, 2 certificate with its private key, 5 private key only. */
	int kind;
	/** The key algorithm: 1 RSA, 0 DSA. */
	int mode;
	int flags;
	String label;
	String alias;
	String keyPassword;
	/** RSA: modulus and exponent; DSA: p, q, g, y. */
	BigInteger[] publicKey;
	BigInteger[] privateKey;
	/** Length of the RSA modulus or the DSA prime [bytes]. */
	int length;
	/** The issuer of this node. */
	SignerBase next;
	/** The encoded certificate. */
	byte[] encoded;
	/** The issuer name within encoded. */
	int issuerOffset, issuerLength;
	/** The subject name within encoded. */
	int subjectOffset, subjectLength;
	/** The signed part, the serial number and the signature within encoded. */
	int tbsOffset, tbsLength, serialOffset, serialLength, sigOffset, sigLength;
	/** The signature: the hash (4 MD5, 5 SHA-1, 0 unsupported) and the key algorithm like mode. */
	int signHash, signMode;
	/** The validity period [ms]. */
	long notBefore, notAfter;
	/** The criteria kept with this node. */
	Criteria[] criteria;

	/** OID prefixes: PKCS#1 (1.2.840.113549.1.1) and X9.57 (1.2.840.10040.4). */
	static final byte[] PKCS1 = { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1 };
	static final byte[] X957 = { 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x38, 4 };
	/** The DigestInfo algorithms: MD5 (1.2.840.113549.2.5) and SHA-1 (1.3.14.3.2.26), with NULL parameters. */
	static final byte[] MD5 = der (0x30, der (6, new byte[] { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 2, 5 }), new byte[] { 5, 0 });
	static final byte[] SHA1 = der (0x30, der (6, new byte[] { 0x2B, 0x0E, 3, 2, 0x1A }), new byte[] { 5, 0 });

	/** A certificate node. */
	public SignerBase (byte[] certificate, String label)
	{
		this (certificate, null, label);
	}

	/** A certificate and/or a private key given as encoded bytes. */
	public SignerBase (byte[] certificate, byte[] key, String label)
	{
		this.label = label;
		try
		{
			if (certificate != null)
				parseCertificate (certificate);
			if (key != null)
				parseKey (key, certificate == null);
		}
		catch (KeyStoreError e)
		{
			throw e;
		}
		catch (RuntimeException e)
		{
			throw new KeyStoreError (2);
		}
		kind = (certificate == null) ? 5 : (key == null) ? 0 : 2;
	}

	/** A key node from its public and (optionally) private parameters. */
	public SignerBase (BigInteger[] publicParams, BigInteger[] privateParams, String label)
	{
		this.label = label;
		kind = 5;
		setKey (publicParams, privateParams);
	}

	void setKey (BigInteger[] publicParams, BigInteger[] privateParams)
	{
		publicKey = publicParams;
		privateKey = privateParams;
		mode = (publicParams.length == 2) ? 1 : 0;
		length = (publicParams[0].bitLength () + 7) / 8;
	}

	/**
	 * Reads the ranges and values of a DER certificate: SEQUENCE { tbs
	 * SEQUENCE { [0] version, serial, algorithm, issuer, validity, subject,
	 * public key info, ... }, algorithm, signature BIT STRING }.
	 */
	void parseCertificate (byte[] c)
	{
		int[] e = new int[1];
		encoded = c;
		tbsOffset = ByteUtil.decodeLength (c, 0, e);
		int t = ByteUtil.decodeLength (c, tbsOffset, e), after = e[0];
		tbsLength = after - tbsOffset;
		if (c[t] == (byte) 0xA0)
			t = skip (c, t, e);
		serialOffset = t;
		serialLength = (t = skip (c, t, e)) - serialOffset;
		issuerOffset = t = skip (c, t, e);
		issuerLength = (t = skip (c, t, e)) - issuerOffset;
		notBefore = time (c, ByteUtil.decodeLength (c, t, e), e);
		notAfter = time (c, e[0], e);
		subjectOffset = t = skip (c, t, e);
		subjectLength = (t = skip (c, t, e)) - subjectOffset;

		int a = ByteUtil.decodeLength (c, ByteUtil.decodeLength (c, t, e), e), bits = e[0];
		int alg = algorithm (c, a, e), params = e[0];
		int k = ByteUtil.decodeLength (c, bits, e) + 1;
		if (alg == 0x101)
			setKey (ByteUtil.decodeParams (c, k, null), null);
		else if (alg == 0x201)
			setKey (dsaKey (ByteUtil.decodeParams (c, params, null), c, k, e), null);
		else
			throw new KeyStoreError (11);

		int s = ByteUtil.decodeLength (c, after, e);
		bits = e[0];
		alg = algorithm (c, s, e);
		signMode = (alg >> 8 == 1) ? 1 : 0;
		signHash = (alg == 0x104) ? 4 : (alg == 0x105 || alg == 0x203) ? 5 : 0;
		sigOffset = ByteUtil.decodeLength (c, bits, e) + 1;
		sigLength = e[0] - sigOffset;
	}

	/**
	 * Reads a PKCS#8 private key: SEQUENCE { version, algorithm, OCTET STRING
	 * key }; RSA keys hold the PKCS#1 RSAPrivateKey, DSA keys the INTEGER x.
	 */
	void parseKey (byte[] key, boolean setPublic)
	{
		int[] e = new int[1];
		int p = skip (key, ByteUtil.decodeLength (key, 0, e), e);
		int a = ByteUtil.decodeLength (key, p, e), k = ByteUtil.decodeLength (key, e[0], e);
		int alg = algorithm (key, a, e);
		BigInteger[] pub, v;
		if (alg == 0x101)
		{
			v = ByteUtil.decodeParams (key, k, null);
			pub = new BigInteger[] { v[1], v[2] };
			v = new BigInteger[] { v[1], v[3], v[2], v[4], v[5], v[6], v[7], v[8] };
		}
		else if (alg == 0x201)
		{
			v = ByteUtil.decodeParams (key, e[0], null);
			int c = ByteUtil.decodeLength (key, k, e);
			BigInteger x = new BigInteger (key, c, e[0] - c), y = v[2].modPow (x, v[0]);
			pub = new BigInteger[] { v[0], v[1], v[2], y };
			v = new BigInteger[] { v[0], v[1], v[2], x, y };
		}
		else
			throw new KeyStoreError (11);

		if (setPublic)
			setKey (pub, v);
		else
			privateKey = v;
	}

	/** DSA [p, q, g, y] from the parameters and the INTEGER y at off. */
	static BigInteger[] dsaKey (BigInteger[] pqg, byte[] b, int off, int[] e)
	{
		int c = ByteUtil.decodeLength (b, off, e);
		return new BigInteger[] { pqg[0], pqg[1], pqg[2], new BigInteger (b, c, e[0] - c) };
	}

	/** The offset after the DER element at off. */
	static int skip (byte[] b, int off, int[] e)
	{
		ByteUtil.decodeLength (b, off, e);
		return e[0];
	}

	/**
	 * The algorithm of the AlgorithmIdentifier content at off: 0x100 plus
	 * the last arc of a PKCS#1 OID (1 RSA, 4 MD5, 5 SHA-1 with RSA), 0x200
	 * plus that of an X9.57 OID (1 DSA, 3 DSA with SHA-1), else 0; e[0] gets
	 * the offset of the parameters.
	 */
	static int algorithm (byte[] b, int off, int[] e)
	{
		int c = ByteUtil.decodeLength (b, off, e), n = e[0] - c - 1;
		int base = (n == PKCS1.length && ByteUtil.cmp (b, c, PKCS1, 0, n)) ? 0x100
			: (n == X957.length && ByteUtil.cmp (b, c, X957, 0, n)) ? 0x200 : 0;
		return (base == 0) ? 0 : base + b[e[0] - 1];
	}

	/** The time of the UTCTime or GeneralizedTime at off [ms]. */
	static long time (byte[] b, int off, int[] e)
	{
		int c = ByteUtil.decodeLength (b, off, e), y = (b[off] == 0x17) ? 2 : 4;
		int year = digits (b, c, y);
		if (y == 2)
			year += (year < 50) ? 2000 : 1900;
		c += y;
		return LocalDateTime.of (year, digits (b, c, 2), digits (b, c + 2, 2), digits (b, c + 4, 2),
				digits (b, c + 6, 2), digits (b, c + 8, 2)).toEpochSecond (ZoneOffset.UTC) * 1000;
	}

	static int digits (byte[] b, int off, int n)
	{
		return Integer.parseInt (new String (b, off, n, StandardCharsets.ISO_8859_1));
	}

	/** The DER element of tag with the concatenated parts as its content. */
	static byte[] der (int tag, byte[]... parts)
	{
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		int h = (n < 128) ? 2 : (n < 256) ? 3 : (n < 65536) ? 4 : 5;
		byte[] b = new byte[h + n];
		b[0] = (byte) tag;
		b[1] = (byte) ((h == 2) ? n : 0x7F + h - 1);
		for (int i = 2; i < h; i++)
			b[i] = (byte) (n >>> 8 * (h - 1 - i));
		for (byte[] p : parts)
		{
			System.arraycopy (p, 0, b, h, p.length);
			h += p.length;
		}
		return b;
	}

	static byte[] der (BigInteger v)
	{
		return der (2, v.toByteArray ());
	}

	static byte[] oid (byte[] prefix, int last)
	{
		return der (6, prefix, new byte[] { (byte) last });
	}

	/** The issuer of this node, or null. */
	public SignerBase next ()
	{
		return next;
	}

	/** The encoded certificate. */
	public byte[] getEncoded ()
	{
		return encoded;
	}

	/** The encoded private key (PKCS#8), or null. */
	byte[] getEncodedKey ()
	{
		BigInteger[] k = privateKey;
		if (k == null)
			return null;

		byte[] zero = der (BigInteger.ZERO);
		if (mode == 1)
			return der (0x30, zero, der (0x30, oid (PKCS1, 1), new byte[] { 5, 0 }),
					der (4, der (0x30, zero, der (k[0]), der (k[2]), der (k[1]), der (k[3]),
							der (k[4]), der (k[5]), der (k[6]), der (k[7]))));

		return der (0x30, zero, der (0x30, oid (X957, 1), der (0x30, der (k[0]), der (k[1]), der (k[2]))),
				der (4, der (k[3])));
	}

	ByteSlice getSubject ()
	{
		return new ByteSlice (encoded, subjectOffset, subjectLength);
	}

	ByteSlice getIssuer ()
	{
		return new ByteSlice (encoded, issuerOffset, issuerLength);
	}

	/** The DER INTEGER of the serial number. */
	byte[] getSerialNumber ()
	{
		return Arrays.copyOfRange (encoded, serialOffset, serialOffset + serialLength);
	}

	Criteria[] getCriteria ()
	{
		return criteria;
	}

	boolean isRsa ()
	{
		return mode == 1;
	}

	/** The length of the certificate list of this chain, each certificate after a 3-byte length. */
	int totalLength ()
	{
		int total = 0;
		for (SignerBase n = this; ; n = n.next)
		{
			total += 3 + n.encoded.length;
			if (n.next == null || n.next == n)
				return total;
		}
	}

	/**
	 * Checks that child was issued and signed by this node; if so, links
	 * the child to this node.  Names that differ give false; a signature
	 * that does not check throws reason 14, an unsupported one 11, and with
	 * checkValidity a child out of its validity period 12 or 13.
	 */
	public boolean verifies (SignerBase child, boolean checkValidity)
	{
		if (encoded == null  ||  child.encoded == null
		||  child.issuerLength != subjectLength
		||  !ByteUtil.cmp (child.encoded, child.issuerOffset, encoded, subjectOffset, subjectLength))
			return false;

		if (child.signHash == 0)
			throw new KeyStoreError (11);

		if (child.signMode != mode
		||  !verify (child.encoded, child.tbsOffset, child.tbsLength, child.signHash,
				child.encoded, child.sigOffset, child.sigLength))
			throw new KeyStoreError (14);

		child.next = this;
		int status = checkValidity ? child.getStatus () : 0;
		if (status != 0)
			throw new KeyStoreError (status);

		return true;
	}

	/** True if other holds the same certificate or, for keys, the same public key. */
	boolean matches (SignerBase other)
	{
		if (other == null  ||  (encoded == null) != (other.encoded == null))
			return false;

		if (encoded != null)
			return Arrays.equals (encoded, other.encoded);

		return mode == other.mode  &&  publicKey != null  &&  Arrays.equals (publicKey, other.publicKey);
	}

	/** Checks the signature of this node under its issuer's key. */
	void verify (boolean checkValidity)
	{
		if (next != null  &&  !next.verifies (this, checkValidity))
			throw new KeyStoreError (14);
	}

	/** 0, or the reason why the certificate is not valid now. */
	int getStatus ()
	{
		if (encoded == null)
			return 0;

		long now = System.currentTimeMillis ();
		return (now < notBefore) ? 12 : (now > notAfter) ? 13 : 0;
	}

	/**
	 * 0 if criteria selects this node: the node it names, or else a
	 * certificate whose subject is its name; 22 if not.  With didMatch a
	 * criterion that names no node yet is kept with this node.
	 */
	public int checkFlags (Criteria criteria, boolean didMatch, boolean hasWildcard)
	{
		if ((criteria.node != null) ? criteria.node != this
				: encoded == null  ||  criteria.name == null  ||  criteria.name.length != subjectLength
				||  !ByteUtil.cmp (criteria.name, 0, encoded, subjectOffset, subjectLength))
			return 22;

		if (didMatch  &&  criteria.node == null)
		{
			Criteria[] a = (this.criteria == null) ? new Criteria[1]
					: Arrays.copyOf (this.criteria, this.criteria.length + 1);
			a[a.length - 1] = criteria;
			this.criteria = a;
			criteria.node = this;
		}

		return 0;
	}

	/**
	 * The hash of the data: algorithm 4 MD5, 5 SHA-1, any other the MD5 and
	 * SHA-1 pair of SSL 3.0; withInfo 1 puts an MD5 or SHA-1 hash in its
	 * DigestInfo.
	 */
	byte[] hashData (byte[] data, int offset, int length, int algorithm, int withInfo)
	{
		byte[] h = new byte[(algorithm == 4) ? 16 : (algorithm == 5) ? 20 : 36];
		if (algorithm != 5)
			ByteUtil.md5 (null, data, offset, length, h, 0);
		if (algorithm != 4)
			ByteUtil.sha1 (null, data, offset, length, h, h.length - 20);

		if (withInfo == 0  ||  h.length == 36)
			return h;

		return der (0x30, (algorithm == 4) ? MD5 : SHA1, der (4, h));
	}

	/**
	 * Signs the data with the private key: RSA in a PKCS#1 block of type 1,
	 * DSA as a DER SEQUENCE { r, s }.  The low 16 bits of algorithm name a
	 * hash to apply first; for RSA its DigestInfo is added unless higher
	 * bits are set (0x1000000: the SSL hashes as they are).
	 */
	public byte[] generateSignature (byte[] data, int offset, int length, int algorithm)
	{
		if (privateKey == null)
			throw new KeyStoreError (1);

		if ((algorithm & 0xFFFF) != 0)
		{
			data = hashData (data, offset, length, algorithm & 0xFFFF, (mode == 1 && algorithm >>> 16 == 0) ? 1 : 0);
			offset = 0;
			length = data.length;
		}

		return (mode == 1) ? ByteUtil.rsaCrypt (true, 1, privateKey, data, offset, length)
				: ByteUtil.dsaSign (privateKey, data, offset, length);
	}

	/**
	 * Checks a signature made as generateSignature makes it; for DSA,
	 * algorithm 0x1000000 takes the raw r and s halves instead of DER.
	 */
	boolean verify (byte[] hash, int offset, int length, int algorithm, byte[] signature, int sigOffset, int sigLength)
	{
		if ((algorithm & 0xFFFF) != 0)
		{
			hash = hashData (hash, offset, length, algorithm & 0xFFFF, (mode == 1 && algorithm >>> 16 == 0) ? 1 : 0);
			offset = 0;
			length = hash.length;
		}

		try
		{
			if (mode == 1)
			{
				byte[] b = ByteUtil.rsaCrypt (false, 1, publicKey, signature, sigOffset, sigLength);
				return b != null  &&  b.length == length  &&  ByteUtil.cmp (b, 0, hash, offset, length);
			}

			if ((algorithm & 0x1000000) != 0)
			{
				int half = sigLength / 2;
				signature = der (0x30, der (new BigInteger (1, signature, sigOffset, half)),
						der (new BigInteger (1, signature, sigOffset + half, half)));
				sigOffset = 0;
			}

			return ByteUtil.dsaVerify (publicKey, hash, offset, length, signature, sigOffset);
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	/** The RSA premaster secret: a PKCS#1 block of type 2, or null if it is not one. */
	byte[] decrypt (byte[] data, int offset, int length)
	{
		if (privateKey == null  ||  mode != 1)
			throw new KeyStoreError (1);

		return ByteUtil.rsaCrypt (false, 2, privateKey, data, offset, length);
	}

	/**
	 * Reads the OID at offset and returns h = h*61 + byte over its content
	 * bytes, the identifiers of ByteSlice; end[0] gets the offset after it.
	 */
	static int readTag (byte[] data, int offset, int[] end)
	{
		int h = 0;
		for (int c = ByteUtil.decodeLength (data, offset, end); c < end[0]; c++)
			h = h * 61 + (data[c] & 0xFF);

		return h;
	}

	/**
	 * The string of the DER string at offset, in the given charset or the
	 * one its tag implies; null if type is not 0 and not its tag.  end[0]
	 * gets the offset after it.
	 */
	static String readString (int type, String charset, byte[] data, int offset, int[] end)
	{
		int c = ByteUtil.decodeLength (data, offset, end), tag = data[offset];
		if (type != 0  &&  tag != type)
			return null;

		Charset cs = (charset != null) ? Charset.forName (charset)
			: (tag == 0x0C) ? StandardCharsets.UTF_8
			: (tag == 0x1E) ? StandardCharsets.UTF_16BE
			: (tag == 0x1C) ? Charset.forName ("UTF-32BE") : StandardCharsets.ISO_8859_1;
		return new String (data, c, end[0] - c, cs);
	}
}
