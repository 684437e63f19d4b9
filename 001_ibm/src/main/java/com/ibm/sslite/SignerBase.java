package com.ibm.sslite;

import java.math.BigInteger;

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
	String keyRef;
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
	int dataOffset, dataLength;
	/** The subject name within encoded. */
	int altOffset, altLength;

	/** A certificate node. */
	public SignerBase (byte[] certificate, String label)
	{
		this (certificate, null, label);
	}

	/** A certificate and/or a private key given as encoded bytes. */
	public SignerBase (byte[] certificate, byte[] key, String label)
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	/** A key node from its public and (optionally) private parameters. */
	public SignerBase (BigInteger[] publicParams, BigInteger[] privateParams, String label)
	{
		throw new UnsupportedOperationException ("issue 4");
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

	/** The encoded private key. */
	byte[] getDetail ()
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	ByteSlice getSubject ()
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	ByteSlice getIssuer ()
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	byte[] getSerialNumber ()
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	Criteria[] getCriteria ()
	{
		throw new UnsupportedOperationException ("issue 4");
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
	 * the child to this node.
	 */
	public boolean verifies (SignerBase child, boolean checkValidity)
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	/** True if other holds the same certificate or, for keys, the same public key. */
	boolean matches (SignerBase other)
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	/** Checks the signature of this node under its issuer's key. */
	void verify (boolean checkValidity)
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	/** 0, or the reason why the certificate is not valid now. */
	int getStatus ()
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	public int checkFlags (Criteria criteria, boolean didMatch, boolean hasWildcard)
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	byte[] hashData (byte[] data, int offset, int length, int algorithm, int withInfo)
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	public byte[] generateSignature (byte[] data, int offset, int length, int algorithm)
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	boolean verify (byte[] hash, int offset, int length, int algorithm, byte[] signature, int sigOffset, int sigLength)
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	byte[] decrypt (byte[] data, int offset, int length)
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	static int readTag (byte[] data, int offset, int[] end)
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	static String makeSlice (int type, String charset, byte[] data, int offset, int[] end)
	{
		throw new UnsupportedOperationException ("issue 4");
	}
}
