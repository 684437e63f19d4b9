package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;

/** The test certificates (src/test/resources/certs, made with keytool) and engine settings over them. */
public class TestSettings
{
	public static byte[] read(String name) throws IOException
	{
		try (InputStream in = TestSettings.class.getResourceAsStream("/certs/" + name))
		{
			return in.readAllBytes();
		}
	}

	/** A store holding the named certificate with its key, and the CA that issued it. */
	public static ObjectStore own(String name) throws IOException
	{
		ObjectStore store = new ObjectStore();
		store.findChild(new SignerBase(read(name + ".der"), read(name + ".key"), name), name);
		store.findChild(new SignerBase(read("ca.der"), null), "ca");
		return store;
	}

	/** A store that trusts the named CA. */
	public static ObjectStore trusting(String ca) throws IOException
	{
		ObjectStore store = new ObjectStore();
		store.setNodeFlags(store.findChild(new SignerBase(read(ca + ".der"), null), ca), 1);
		return store;
	}

	/** Settings with one protocol version enabled, a store (or null) and, if given, the suites. */
	public static SessionCache cache(int version, ObjectStore store, int... suites)
	{
		SessionCache cache = new SessionCache();
		cache.tls10Enabled = version == 769;
		cache.ssl3Enabled = version == 768;
		if (suites.length > 0)
		{
			cache.cipherSuiteIds = new short[suites.length];
			for (int i = 0; i < suites.length; i++)
				cache.cipherSuiteIds[i] = (short) suites[i];
		}
		cache.addListener(store);
		return cache;
	}
}
