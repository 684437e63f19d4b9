package com.ibm.sslite;

/**
 * A criterion kept with a node of an ObjectStore: it selects the
 * certificate whose subject is its name (see SignerBase.checkFlags).
 */
public class Criteria
{
	/** The node this criterion belongs to. */
	SignerBase node;
	boolean enabled;
	/** The DER subject name that this criterion selects. */
	byte[] name;

	Criteria (byte[] name)
	{
		this.name = name;
		enabled = true;
	}

	/** The encoding kept by a SerializedKeyStore: the name. */
	byte[] encode ()
	{
		return name;
	}
}
