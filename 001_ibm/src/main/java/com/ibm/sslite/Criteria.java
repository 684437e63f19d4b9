package com.ibm.sslite;

/**
 * A criterion kept with a node of an ObjectStore.
 */
public class Criteria
{
	/** The node this criterion belongs to. */
	SignerBase node;
	boolean enabled;

	byte[] encode ()
	{
		throw new UnsupportedOperationException ("issue 4");
	}
}
