/*
 * Tests Pkcs11Token against the software token: opening it by label, logging in with PINs,
 * importing certificates and keys, data objects, PIN changes, and a handshake served by the
 * token's key. open gives each test a new token under a library name not used before, and sets the
 * label and PIN properties only around the constructor. filled reloads the objects after adding
 * them, so the tests see what the token kept rather than the nodes just passed in.
 */
package com.ibm.sslite;

import static com.ibm.sslite.TestSettings.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pkcs11.PKCS11Exception;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The PKCS#11 token store, on the software token of stubs/. */
class Pkcs11TokenTest
{
	static final String SO_PIN = "officer", USER_PIN = "user";
	static final String[] PROPERTIES = { "pkcs11.token.label", "pkcs11.token.soPin", "pkcs11.token.userPin" };
	/**
	 * Counts the library names, so that each open gets a new token.
	 */
	static int libraries;

	/** A new token (a library name not opened before) labelled "test", opened by its label. */
	static Pkcs11Token open(String userPin)
	{
		// A null userPin clears that property, which leaves a token without a user PIN for the
		// officer to set.
		String[] values = { "test", SO_PIN, userPin }, old = new String[3];
		try
		{
			for (int i = 0; i < 3; i++)
				old[i] = set(PROPERTIES[i], values[i]);
			// The name is the library name and the label joined by a colon. The finally block
			// restores the earlier property values even when the constructor throws.
			return new Pkcs11Token("Pkcs11TokenTest-" + ++libraries + ":test");
		}
		finally
		{
			for (int i = 0; i < 3; i++)
				set(PROPERTIES[i], old[i]);
		}
	}

	static String set(String key, String value)
	{
		// Returns the previous value, or null if there was none, so that open can put it back.
		return value == null ? System.clearProperty(key) : System.setProperty(key, value);
	}

	/** A token holding a generated key, the server's certificate and key, and the CA, read back from the token. */
	static Pkcs11Token filled() throws Exception
	{
		Pkcs11Token token = open(USER_PIN);
		token.loadObjects(USER_PIN);
		// An RSA key of kind 1, 512 bits, with public exponent bytes 1 0 1.
		token.generateKey(1, 512, new byte[] { 1, 0, 1 }, "generated");
		token.findChild(new SignerBase(read("server.der"), read("server.key"), "server"), "server");
		token.findChild(new SignerBase(read("ca.der"), null), "ca");
		token.loadObjects(USER_PIN);
		return token;
	}

	@Test
	void opensByLabelAndLogsInWithTheUserPin()
	{
		Pkcs11Token token = open(USER_PIN);
		// A wrong PIN gives code 0xA0, leaves the token logged out, and sets the user PIN count to
		// low.
		assertEquals(0xA0, assertThrows(PKCS11Exception.class, () -> token.loadObjects("wrong")).getCode());
		assertFalse(token.isLoggedIn());
		assertEquals(Pkcs11Token.PIN_COUNT_LOW, token.getUserType(false));
		token.loadObjects(USER_PIN);
		assertTrue(token.isLoggedIn());
		// A second label under the same library name is refused.
		assertThrows(KeyStoreError.class, () -> new Pkcs11Token("Pkcs11TokenTest-" + libraries + ":other"));
	}

	@Test
	void importedCertificateAndKeyPairIntoAnOwnChain() throws Exception
	{
		Pkcs11Token token = filled();
		// With no table and kind 1, findByTag returns the single chain that has a key: the server
		// entry of kind 2, linked to ca. Flag 8 then selects only the generated key.
		SignerBase[] own = token.findByTag(null, 0, 0, 1, true);
		assertEquals(1, own.length);
		assertEquals(2, own[0].kind);
		assertEquals("server", own[0].label);
		assertEquals("ca", own[0].next().label);
		SignerBase[] keys = token.filterByFlags(8);
		assertEquals(1, keys.length);
		assertEquals("generated", keys[0].label);
	}

	@Test
	void keyImportedAloneIsPairedWithItsCertificate() throws Exception
	{
		Pkcs11Token token = open(USER_PIN);
		token.loadObjects(USER_PIN);
		// A key added before its certificate is joined with it when the certificate arrives,
		// giving kind 2 and one node in all.
		token.findChild(new SignerBase(null, read("server.key"), "server"), "server");
		assertEquals(2, token.findChild(new SignerBase(read("server.der"), null), "server").kind);
		assertEquals(1, token.filterByFlags(-1).length);
	}

	@Test
	void dataObjectsStayOnTheTokenUntilRemoved()
	{
		Pkcs11Token token = open(USER_PIN);
		token.loadObjects(USER_PIN);
		// A second putSlot under the same name replaces the first pair. After a reload the token
		// holds one slot with the new first bytes, and the removal also lasts through a reload.
		token.putSlot("ca", new byte[] { 1 }, new byte[] { 2 });
		token.putSlot("ca", new byte[] { 3 }, new byte[] { 4 });
		token.loadObjects(USER_PIN);
		assertArrayEquals(new String[] { "ca" }, token.keys());
		assertArrayEquals(new byte[] { 3 }, token.getFirstBytes("ca"));
		token.removeSlot("ca");
		token.loadObjects(USER_PIN);
		assertEquals(0, token.keys().length);
	}

	@Test
	void officerSetsTheUserPinAndTheUserChangesIt()
	{
		Pkcs11Token token = open(null);
		// The officer sets the first user PIN. After the user changes it, the session stays logged
		// in and lookupBytes gives 16 bytes, while a second initUserPin is refused.
		token.initUserPin(SO_PIN, "first");
		token.loadObjects("first");
		token.setPin("first", "second");
		assertTrue(token.isLoggedIn());
		assertEquals(16, token.lookupBytes(16).length);
		assertThrows(KeyStoreError.class, () -> token.initUserPin(SO_PIN, "third"));
		// After a reset the session is logged out and lookupBytes gives null. The old PIN fails
		// and the new one logs in.
		token.resetSession();
		assertFalse(token.isLoggedIn());
		assertNull(token.lookupBytes(16));
		assertEquals(0xA0, assertThrows(PKCS11Exception.class, () -> token.loadObjects("first")).getCode());
		token.loadObjects("second");
		assertTrue(token.isLoggedIn());
	}

	/** 0x0a: the token decrypts the premaster secret; 0x16: it signs the DHE parameters. */
	@ParameterizedTest
	@ValueSource(ints = { 0x0a, 0x16 })
	void tokenKeyServesTheHandshake(int suite) throws Exception
	{
		// The filled token serves as the server's own store in the cache, and the client trusts
		// only ca.
		try (SslServerSocket server = EngineTest.server(cache(769, filled(), suite)))
		{
			CompletableFuture<SslSocket> peer = EngineTest.serve(server);
			SslSocket client = EngineTest.connect(server, cache(769, trusting("ca"), suite));
			assertEquals("echo hello", talk(client, "hello"));
			assertEquals(suite, client.getSession().serviceId);
			client.close();
			peer.get(10, TimeUnit.SECONDS);
		}
	}
}
