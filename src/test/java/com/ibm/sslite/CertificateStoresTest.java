/*
 * Exercises the certificate stores: the in-memory ObjectStore, the byte-serialised
 * SerializedKeyStore, the adapter over a java.security KeyStore, ByteSlice names, chain checks
 * through SessionCache, and the RSA and DSA operations of SignerBase in the form the handshake
 * uses them. The helpers read the DER and PKCS#8 test files either into SignerBase nodes or into
 * JDK certificates. Each test compares a store's answers with the JDK or with the files
 * themselves. Failures are checked through the reason code of KeyStoreError.
 */
package com.ibm.sslite;

import static com.ibm.sslite.TestSettings.read;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.Test;

// The certificates and keys of src/test/resources/certs: ca and other are self-signed CAs,
// server, client and dsa are issued by ca, rogue by other; expired and future are self-signed
// and out of their validity period.
class CertificateStoresTest
{
	/**
	 * A node built from the certificate alone, with no key, which is enough to verify.
	 */
	static SignerBase cert (String name) throws Exception
	{
		return new SignerBase (read (name + ".der"), null);
	}

	/**
	 * The certificate together with its key file and a label, so the node can sign and decrypt.
	 */
	static SignerBase certAndKey (String name) throws Exception
	{
		return new SignerBase (read (name + ".der"), read (name + ".key"), name);
	}

	static X509Certificate x509 (String name) throws Exception
	{
		return (X509Certificate) CertificateFactory.getInstance ("X.509")
				.generateCertificate (new ByteArrayInputStream (read (name + ".der")));
	}

	/**
	 * An in-memory PKCS12 store that holds only ca, as a trusted certificate entry. load(null,
	 * null) is what makes an empty KeyStore usable.
	 */
	static KeyStore keyStore () throws Exception
	{
		KeyStore ks = KeyStore.getInstance ("PKCS12");
		ks.load (null, null);
		ks.setCertificateEntry ("ca", x509 ("ca"));
		return ks;
	}

	@Test
	void objectStoreImportsLinksAndTrustsAChain () throws Exception
	{
		ObjectStore store = new ObjectStore ();
		// server is added before its issuer, yet it ends up linked to ca, so findChild connects
		// nodes already held to an issuer that arrives later. The self-signed ca links to itself.
		SignerBase server = store.findChild (certAndKey ("server"), "server");
		SignerBase ca = store.findChild (cert ("ca"), "ca");
		// Flag 1 is the value the later tests use for a trusted CA. The server node, which holds a
		// key, reports 4.
		store.setNodeFlags (ca, 1);
		assertEquals (4, store.getNodeFlags (server));
		assertSame (ca, server.next ());
		assertSame (ca, ca.next ());
		// Adding the same certificate again returns the node already held instead of making a
		// second one.
		assertSame (ca, store.findChild (cert ("ca"), null));

		// client was never added but is accepted because ca issued it. rogue is refused because
		// its issuer, other, is not in the store.
		assertTrue (store.containsNode (cert ("client"), false));
		assertFalse (store.containsNode (cert ("rogue"), false));

		// the trusted names, as a CertificateRequest lists them, select the chain they issued
		byte[] name = x509 ("ca").getSubjectX500Principal ().getEncoded ();
		// The table is a two-byte length followed by the DER subject of each trusted node. With ca
		// alone it holds one entry, which findByTag maps back to the server chain that ca issued,
		// for kind 1 but not for kind 0.
		byte[] table = store.encodeTable ();
		assertEquals (name.length, ByteUtil.getInt (table, 0, 2));
		assertArrayEquals (name, Arrays.copyOfRange (table, 2, table.length));
		assertArrayEquals (new SignerBase[] { server }, store.findByTag (table, 0, table.length, 1, false));
		assertNull (store.findByTag (table, 0, table.length, 0, false));
		assertSame (server, store.findFirstByKind (1, false, true));
		assertArrayEquals (new SignerBase[] { server }, store.filterByFlags (4));
		// -1 selects every node, which here means server and ca.
		assertEquals (2, store.filterByFlags (-1).length);

		// putSlot keeps named pairs of byte arrays beside the certificates, and getSecondBytes
		// returns the second array of the pair.
		store.putSlot ("seed", new byte[] { 1 }, new byte[] { 2 });
		assertArrayEquals (new String[] { "seed" }, store.keys ());
		assertArrayEquals (new byte[] { 2 }, store.getSecondBytes ("seed"));

		// the JSSE side lists a trust manager's issuers the same way
		TrustManagerFactory f = TrustManagerFactory.getInstance ("PKIX");
		f.init (keyStore ());
		// The JSSE context is built by reflection from a PKIX trust manager that trusts only ca.
		// It must encode the same table as the store.
		Constructor<?> c = Class.forName ("com.ibm.jsse.KeyTrustContext")
				.getDeclaredConstructor (X509KeyManager.class, X509TrustManager.class, SecureRandom.class);
		c.setAccessible (true);
		assertArrayEquals (table, ((ObjectStore) c.newInstance (null, f.getTrustManagers ()[0], null)).encodeTable ());

		// the names follow a change of the flags and a removal
		store.setNodeFlags (ca, 0);
		assertNull (store.encodeTable ());
		store.setNodeFlags (ca, 1);
		assertArrayEquals (table, store.encodeTable ());
		store.removeNode (ca);
		assertNull (store.encodeTable ());
	}

	@Test
	void objectStoreGeneratesRsaAndDsaKeysThatSign () throws Exception
	{
		ObjectStore store = new ObjectStore ();
		byte[] hash = new byte[36];
		Arrays.fill (hash, (byte) 7);

		// Kind 1 with 512 bits and exponent 3 makes an RSA key, which the store marks with flag 8.
		// It signs and verifies the 36-byte hash with option 0x1000000, as the handshake test
		// below does.
		SignerBase rsa = store.generateKey (1, 512, new byte[] { 3 }, "rsa");
		assertEquals (8, store.getNodeFlags (rsa));
		byte[] sig = rsa.generateSignature (hash, 0, 36, 0x1000000);
		assertTrue (rsa.verify (hash, 0, 36, 0x1000000, sig, 0, sig.length));

		// DSA parameters taken from a DSA certificate
		SignerBase dsa = store.generateKey (0, 1024, read ("dsa.der"), "dsa");
		assertEquals (cert ("dsa").publicKey[0], dsa.publicKey[0]);
		sig = dsa.generateSignature (hash, 0, 20, 0);
		assertTrue (dsa.verify (hash, 0, 20, 0, sig, 0, sig.length));
		// A 1001-bit RSA size is refused with reason 1.
		assertEquals (1, assertThrows (KeyStoreError.class, () -> store.generateKey (1, 1001, null, null)).reason);

		// another store takes a copy of the key through its encoding
		SignerBase copy = new ObjectStore ().findChild (dsa, null);
		assertNotSame (dsa, copy);
		assertArrayEquals (dsa.privateKey, copy.privateKey);
	}

	@Test
	void serializedStoreGivesItsTrustedCertificatesAndCriteriaBack () throws Exception
	{
		SerializedKeyStore store = new SerializedKeyStore ();
		SignerBase ca = store.findChild (cert ("ca"), null);
		store.findChild (cert ("other"), null);
		// a criterion kept with a node that is not the last one, after a disabled one
		Criteria disabled = new Criteria (ca.getSubject ().toByteArray ());
		disabled.enabled = false;
		store.findMatching (disabled, true);
		store.findMatching (new Criteria (ca.getSubject ().toByteArray ()), true);
		// toBytes runs under a 10-second limit, so a loop during serialisation fails the test
		// instead of hanging it.
		byte[] bytes = assertTimeoutPreemptively (Duration.ofSeconds (10), store::toBytes);

		SerializedKeyStore loaded = new SerializedKeyStore ();
		loaded.load (bytes);
		// After loading, both CAs are back as trusted in the order they were added. Only the
		// enabled criterion returns with ca, and other has none.
		SignerBase[] trusted = loaded.filterByFlags (1);
		assertEquals (2, trusted.length);
		assertArrayEquals (read ("ca.der"), trusted[0].getEncoded ());
		assertArrayEquals (read ("other.der"), trusted[1].getEncoded ());
		assertEquals (1, trusted[0].getCriteria ().length);
		assertArrayEquals (ca.getSubject ().toByteArray (), trusted[0].getCriteria ()[0].encode ());
		assertNull (trusted[1].getCriteria ());
		// rogue is accepted here because its issuer, other, was loaded too.
		assertTrue (loaded.containsNode (cert ("rogue"), false));

		// A five-byte input that load cannot take as a store fails with reason 2.
		assertEquals (2, assertThrows (KeyStoreError.class, () -> loaded.load (new byte[] { 48, 3, 2, 1, 0 })).reason);
	}

	@Test
	void providerKeyStoreLoadsAsFarAsItsHiddenNamesAllow () throws Exception
	{
		KeyStore ks = keyStore ();
		// The JDK store holds the server key under password pw with its chain to ca, beside the
		// trusted ca entry.
		ks.setKeyEntry ("server", KeyFactory.getInstance ("RSA").generatePrivate (new PKCS8EncodedKeySpec (read ("server.key"))),
				"pw".toCharArray (), new Certificate[] { x509 ("server"), x509 ("ca") });

		// through a provider the key entry becomes the own chain, linked to the trusted CA
		ProviderKeyStore store = new ProviderKeyStore ();
		// Opened through a provider, the key entry becomes the own chain that findFirstByKind(1,
		// ...) returns, and its next node is the trusted ca with flags 1.
		store.open (ks, "pw", "SunRsaSign");
		SignerBase server = store.findFirstByKind (1, false, true);
		assertArrayEquals (read ("server.der"), server.getEncoded ());
		assertEquals (1, store.getNodeFlags (server.next ()));
		assertTrue (store.containsNode (cert ("client"), false));

		// without one, keys are taken only in two formats whose names are hidden: the CA is left
		store.loadWithoutProvider (ks, "pw");
		// After loading without a provider, no node carries flag 4, yet client still verifies, so
		// the trusted ca entry was read.
		assertEquals (0, store.filterByFlags (4).length);
		assertTrue (store.containsNode (cert ("client"), false));
		// and toKeyStore fails at its hidden certificate type
		assertEquals (1, assertThrows (KeyStoreError.class, () -> store.toKeyStore ("pw")).reason);
	}

	@Test
	void byteSliceReadsTheNamesOfAParsedSubject () throws Exception
	{
		ByteSlice subject = cert ("dsa").getSubject ();
		// readName takes an attribute and an index among repeats of it. There is only one common
		// name, so index 1 gives null.
		assertEquals ("localhost", subject.readName (ByteSlice.COMMON_NAME, 0));
		assertEquals ("DSA", subject.readName (ByteSlice.ORGANIZATIONAL_UNIT, 0));
		assertNull (subject.readName (ByteSlice.COMMON_NAME, 1));

		// names go between their DER and string forms
		assertEquals ("CN=localhost,OU=DSA,O=Security", subject.toString ());
		assertTrue (subject.contentEquals (new ByteSlice ("CN=localhost, OU=DSA, O=Security")));
		// A name with an escaped comma, a multi-valued RDN joined by +, a dotted attribute type
		// and a non-ASCII value must come back unchanged from parsing and toString.
		String name = "CN=a\\,b+2.5.4.42=G,O=\u00dc";
		assertEquals (name, new ByteSlice (name).toString ());
	}

	@Test
	void onlyChainsSignedByATrustedCaAndValidAreTrusted () throws Exception
	{
		ObjectStore store = new ObjectStore ();
		// ca is marked with flag 1 and expired with flag 2. The cache checks chains through the
		// store it listens to: it accepts server, answers false for rogue, and throws reason 13
		// for expired.
		store.setNodeFlags (store.findChild (cert ("ca"), null), 1);
		store.setNodeFlags (store.findChild (cert ("expired"), null), 2);
		SessionCache context = new SessionCache ();
		context.addListener (store);
		assertTrue (context.verifyChain (null, cert ("server"), false));
		assertFalse (context.verifyChain (null, cert ("rogue"), false));
		assertEquals (13, assertThrows (KeyStoreError.class, () -> context.verifyChain (null, cert ("expired"), false)).reason);

		SignerBase ca = cert ("ca"), future = cert ("future");
		// With true, verifies also checks the validity dates. future passes its own self-signature
		// without that check and fails it with reason 12.
		assertFalse (ca.verifies (cert ("rogue"), true));
		assertTrue (future.verifies (future, false));
		assertEquals (12, assertThrows (KeyStoreError.class, () -> future.verifies (future, true)).reason);

		byte[] tampered = read ("server.der");
		// The last byte lies inside the signature. Flipping it gives reason 14 from a direct
		// check, while containsNode just answers false.
		tampered[tampered.length - 1] ^= 1;
		assertEquals (14, assertThrows (KeyStoreError.class, () -> ca.verifies (new SignerBase (tampered, null), false)).reason);
		assertFalse (store.containsNode (new SignerBase (tampered, null), false));
	}

	@Test
	void keysSignVerifyAndDecryptAsTheHandshakeUsesThem () throws Exception
	{
		byte[] hash = new byte[36];
		Arrays.fill (hash, (byte) 7);

		// RSA over the 36-byte hashes: CertificateVerify is checked with the certificate alone
		byte[] sig = certAndKey ("client").generateSignature (hash, 0, 36, 0x1000000);
		SignerBase client = cert ("client");
		assertTrue (client.verify (hash, 0, 36, 0x1000000, sig, 0, sig.length));
		// Flipping one byte of the signature must make verification fail.
		sig[5] ^= 1;
		assertFalse (client.verify (hash, 0, 36, 0x1000000, sig, 0, sig.length));

		// DSA over SHA-1, in DER or as the raw r and s
		sig = certAndKey ("dsa").generateSignature (hash, 0, 20, 0);
		SignerBase dsa = cert ("dsa");
		assertTrue (dsa.verify (hash, 0, 20, 0, sig, 0, sig.length));
		// decodeParams reads r and s from the DER signature. Each is written right-aligned into 20
		// bytes, so a 21-byte value with a leading sign byte loses that byte and a 19-byte value
		// gets a leading zero. Option 0x1000000 then reads this 40-byte r followed by s.
		BigInteger[] rs = ByteUtil.decodeParams (sig, 0, null);
		byte[] raw = new byte[40];
		for (int i = 0; i < 2; i++)
		{
			byte[] v = rs[i].toByteArray ();
			int n = Math.min (20, v.length);
			System.arraycopy (v, v.length - n, raw, 20 * i + 20 - n, n);
		}
		assertTrue (dsa.verify (hash, 0, 20, 0x1000000, raw, 0, 40));

		// the premaster secret, and a hash applied first gets its DigestInfo
		SignerBase server = certAndKey ("server");
		// The secret is the 36 hash bytes padded with zeros to 48. It is encrypted with the
		// certificate's public key alone and decrypted by the node that holds the key.
		byte[] secret = Arrays.copyOf (hash, 48);
		byte[] encrypted = ByteUtil.rsaCrypt (true, 2, cert ("server").publicKey, secret, 0, 48);
		assertArrayEquals (secret, server.decrypt (encrypted, 0, encrypted.length));
		Signature jdk = Signature.getInstance ("SHA1withRSA");
		jdk.initVerify (x509 ("server").getPublicKey ());
		jdk.update (hash);
		// With 5, the signature must be over the SHA-1 of the 36 bytes inside a DigestInfo, since
		// a JDK SHA1withRSA verification over the raw bytes accepts it.
		assertTrue (jdk.verify (server.generateSignature (hash, 0, 36, 5)));
	}
}
