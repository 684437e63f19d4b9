package com.ibm.sslite;

/**
 * Encodes and decodes the objects of a SerializedKeyStore, and distinguished
 * names between their string and DER forms.
 */
final class ObjectCodec
{
	/** The certificates and criteria held by a serialized store, or null. */
	static Object[] decode (byte[] buffer)
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	/** The string form of the DER name at offset. */
	static String decode (byte[] der, int offset)
	{
		throw new UnsupportedOperationException ("issue 4");
	}

	/** The DER form of a name given as a string. */
	static byte[] encode (String name)
	{
		throw new UnsupportedOperationException ("issue 4");
	}
}
