package com.ibm.sslite;

import java.security.SecureRandom;

// The engine's random source: seeded by the system, and seeds handed in
// (key store seed bytes) add to its state without replacing it.
final class EntropyPool
{
	static final SecureRandom random = new SecureRandom();

	static {
		// draw once so the source seeds itself before any seed is added
		random.nextBytes(new byte[1]);
	}

	// adds len seed bytes at off; null only makes sure the pool is started
	static void addSeed(byte[] seed, int off, int len)
	{
		if (seed == null)
			return;
		byte[] b = new byte[len];
		System.arraycopy(seed, off, b, 0, len);
		random.setSeed(b);
	}
}
