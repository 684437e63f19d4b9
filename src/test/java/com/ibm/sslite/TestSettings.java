package com.ibm.sslite;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** The test certificates (src/test/resources/certs, made with keytool) and engine settings over them. */
public class TestSettings
{
	public static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
	public static final char[] PASSWORD = "secret".toCharArray();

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

	public static X509Certificate certificate(String name) throws Exception
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(read(name + ".der")));
	}

	/** A PKCS12 store with the server's key and chain, and the CA as a trusted certificate. */
	public static KeyStore pkcs12() throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("server", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read("server.key"))),
				PASSWORD, new Certificate[] {certificate("server"), certificate("ca")});
		store.setCertificateEntry("ca", certificate("ca"));
		return store;
	}

	/** Echoes each line of the given number of connections; lists each accepted socket and the exception that ended one. */
	public static CompletableFuture<List<Object>> serve(ServerSocket server, int connections)
	{
		return CompletableFuture.supplyAsync(() -> {
			List<Object> outcomes = new ArrayList<>();
			for (int i = 0; i < connections; i++)
				try (Socket socket = server.accept())
				{
					outcomes.add(socket);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					PrintStream out = new PrintStream(socket.getOutputStream(), true);
					for (String line; (line = in.readLine()) != null; )
						out.println("echo " + line);
				}
				catch (IOException e)
				{
					outcomes.add(e);
				}
			return outcomes;
		});
	}

	/** Sends a line and returns the answer. */
	public static String talk(Socket socket, String line) throws IOException
	{
		new PrintStream(socket.getOutputStream(), true).println(line);
		return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
	}
}
