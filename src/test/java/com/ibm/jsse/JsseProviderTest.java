/*
 * Tests the JSSE provider the way an application uses it: install registers it once, context asks
 * the JDK for a TLS SSLContext by the provider's name, and connect opens that context's sockets to
 * engine servers from engineServer. On the server side, serve accepts the given number of
 * connections and answers each message with "echo " before it, so talk can check a round trip. The
 * tests cover the handshake and session details, the client session context, when the trust
 * manager is asked, key and trust manager factories over the PKCS12 store, and session resumption,
 * timeout and cache size.
 */
package com.ibm.jsse;

import static com.ibm.sslite.TestSettings.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.sslite.ObjectStore;
import com.ibm.sslite.PooledSession;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The provider as an application runs it: Security.addProvider, then the JDK's getInstance. */
class JsseProviderTest
{
	/**
	 * The name comes from a fresh instance, so each getInstance call here selects the same
	 * provider that install registers.
	 */
	static final String PROVIDER = new JsseProvider().getName();

	@BeforeAll
	static void install()
	{
		// Runs once before all tests; every lookup below names the provider, so where it lands in
		// the JDK's provider order does not matter.
		Security.addProvider(new JsseProvider());
	}

	static SSLContext context(KeyManager[] keys, TrustManager[] trust) throws Exception
	{
		SSLContext context = SSLContext.getInstance("TLS", PROVIDER);
		// The keys and trust may be null, as most tests here pass them.
		context.init(keys, trust, new SecureRandom());
		return context;
	}

	/** An engine server with the store (or none) and one suite. */
	static ServerSocket engineServer(ObjectStore store, int suite) throws IOException
	{
		// Port 0 lets the system pick a free port, which connect reads back through getLocalPort;
		// the backlog is 5 and the engine settings come from TestSettings.cache with the store and
		// suite.
		return new com.ibm.sslite.SslServerSocket(0, 5, LOCAL, cache(769, store, suite), null);
	}

	static SSLSocket connect(SSLContext context, ServerSocket server) throws IOException
	{
		// This only connects; the tests start the handshake later, through getSession,
		// startHandshake or the first read or write.
		return (SSLSocket) context.getSocketFactory().createSocket(LOCAL, server.getLocalPort());
	}

	@Test
	void clientSocketTalksToAnEngineServer() throws Exception
	{
		try (ServerSocket server = engineServer(null, 0x18))
		{
			CompletableFuture<List<Object>> peer = serve(server, 1);
			SSLContext context = context(null, null);
			SSLSocket socket = connect(context, server);
			CompletableFuture<HandshakeCompletedEvent> done = new CompletableFuture<>();
			// The listener must be registered before getSession drives the handshake, or the
			// completed event would be missed.
			socket.addHandshakeCompletedListener(done::complete);
			SSLSession session = socket.getSession();
			// The event carries the very session object the socket returns, not a copy.
			assertSame(session, done.get(10, TimeUnit.SECONDS).getSession());
			assertEquals("echo hello", talk(socket, "hello"));
			assertEquals(LOCAL.getHostName(), session.getPeerHost());
			// The engine gives session ids of 16 bytes.
			assertEquals(16, session.getId().length);
			assertTrue(session.getCreationTime() > 0 && session.getCreationTime() <= session.getLastAccessedTime());
			// suite and protocol names are hidden strings
			assertEquals("", session.getCipherSuite());
			assertEquals("", session.getProtocol());
			SSLSessionContext sessions = context.getClientSessionContext();
			// The client session context holds exactly this session, so its first id is this one.
			assertArrayEquals(session.getId(), (byte[]) Collections.list(sessions.getIds()).get(0));
			assertSame(session, sessions.getSession(session.getId()));
			socket.close();
			// serve was told to take one connection, so after close its future completes with one
			// outcome.
			assertEquals(1, peer.get(10, TimeUnit.SECONDS).size());
			// Invalidating the session also takes it out of the context, which the next line's
			// empty id list shows.
			session.invalidate();
			assertFalse(session.isValid());
			assertFalse(sessions.getIds().hasMoreElements());
		}
	}

	@Test
	void asksTheTrustManagerAboutTheServerAsAServer() throws Exception
	{
		List<String> asked = new ArrayList<>();
		// Records which check the provider calls, so the test can prove that a client socket asks
		// only about the server.
		X509TrustManager trust = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
				asked.add("client");
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
				asked.add("server");
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};
		// A server with its own certificate store, so the server sends a chain and the client's
		// trust manager is consulted.
		try (ServerSocket server = engineServer(own("server"), 0x0a))
		{
			serve(server, 1);
			SSLSocket socket = connect(context(null, new TrustManager[] {trust}), server);
			assertEquals("echo trusted", talk(socket, "trusted"));
			// Exactly one question, about the server; checkClientTrusted is never reached.
			assertEquals(List.of("server"), asked);
			socket.close();
		}
	}

	@Test
	void serverSocketFindsNoKeyThroughTheHiddenKeyType() throws Exception
	{
		KeyManagerFactory keys = KeyManagerFactory.getInstance("X509", PROVIDER);
		keys.init(pkcs12(), PASSWORD);
		// A server socket from the provider's own factory, keyed by the PKCS12 store through the
		// provider's key manager factory.
		try (ServerSocket server = context(keys.getKeyManagers(), null).getServerSocketFactory().createServerSocket(0, 5, LOCAL))
		{
			CompletableFuture<List<Object>> peer = serve(server, 1);
			SSLSocket client = connect(context(null, null), server);
			// KeyTrustContext asks the key manager for an alias of a hidden (empty) key type: no key for the suite
			assertThrows(SSLHandshakeException.class, client::startHandshake);
			List<Object> outcomes = peer.get(10, TimeUnit.SECONDS);
			// The server side reports the accepted socket, which is in server mode, then its own
			// handshake failure.
			assertFalse(((SSLSocket) outcomes.get(0)).getUseClientMode());
			assertInstanceOf(SSLHandshakeException.class, outcomes.get(1));
		}
	}

	@Test
	void keyManagerFactoryChoosesTheServerKeyOfAPkcs12Store() throws Exception
	{
		KeyStore store = pkcs12();
		KeyManagerFactory byStore = KeyManagerFactory.getInstance("X509", PROVIDER);
		byStore.init(store, PASSWORD);
		// Both ways of initializing the factory must yield key managers that behave alike, which
		// the loop checks.
		KeyManagerFactory byParams = KeyManagerFactory.getInstance("X509", PROVIDER);
		// the third value of KeyManagerParams is handed on as the provider of the key operations
		byParams.init(new KeyManagerParams(store, PASSWORD, PROVIDER));
		for (KeyManagerFactory factory : List.of(byStore, byParams))
		{
			X509KeyManager keys = (X509KeyManager) factory.getKeyManagers()[0];
			assertEquals("server", keys.chooseServerAlias("RSA", null, null));
			// The key types are tried in order: DSA finds nothing, so the RSA alias is chosen.
			assertEquals("server", keys.chooseClientAlias(new String[] {"DSA", "RSA"}, null, null));
			assertNull(keys.chooseServerAlias("DSA", null, null));
			// issuers are matched against getIssuerDN, so they are given in that form
			assertArrayEquals(new String[] {"server"}, keys.getServerAliases("RSA", new Principal[] {certificate("ca").getSubjectDN()}));
			// An issuer that signed none of the store's keys leaves no alias, so null comes back.
			assertNull(keys.chooseClientAlias(new String[] {"RSA"}, new Principal[] {certificate("other").getSubjectDN()}, null));
			// The chain runs from the server certificate at index 0 to its CA at index 1.
			assertEquals(certificate("ca"), keys.getCertificateChain("server")[1]);
			assertEquals(store.getKey("server", PASSWORD), keys.getPrivateKey("server"));
			// A trusted-certificate entry has no private key, so it has no chain.
			assertNull(keys.getCertificateChain("ca"));
		}
	}

	@Test
	void trustManagerFactoryTrustsChainsToTheStoresCaWhileValid() throws Exception
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance("X509", PROVIDER);
		factory.init(pkcs12());
		X509TrustManager trust = (X509TrustManager) factory.getTrustManagers()[0];
		// Server and CA form a chain that ends at the store's trusted CA, so no exception is
		// thrown.
		trust.checkServerTrusted(new X509Certificate[] {certificate("server"), certificate("ca")}, "RSA");
		trust.checkClientTrusted(new X509Certificate[] {certificate("client")}, "RSA");
		// The rogue chain ends at a certificate that is not in the store, so both checks must
		// throw.
		X509Certificate[] rogue = {certificate("rogue"), certificate("other")};
		assertThrows(CertificateException.class, () -> trust.checkServerTrusted(rogue, "RSA"));
		assertThrows(CertificateException.class, () -> trust.checkClientTrusted(rogue, "RSA"));
		// Only the store's trusted CA is offered as an accepted issuer.
		assertArrayEquals(new X509Certificate[] {certificate("ca")}, trust.getAcceptedIssuers());

		KeyStore expired = KeyStore.getInstance("PKCS12");
		expired.load(null, null);
		expired.setCertificateEntry("expired", certificate("expired"));
		// A second init replaces the trust material with a store that holds only the expired
		// certificate.
		factory.init(expired);
		X509TrustManager trustExpired = (X509TrustManager) factory.getTrustManagers()[0];
		// The certificate is itself the trusted entry, yet it is refused because it is no longer
		// valid.
		assertThrows(CertificateException.class, () -> trustExpired.checkServerTrusted(new X509Certificate[] {certificate("expired")}, "RSA"));
	}

	@Test
	void clientSessionCacheResumesUntilTimeoutOrSize() throws Exception
	{
		// The global limit is saved here and restored in the finally block, so that setting the
		// cache size to 0 below does not outlast this test.
		int limit = PooledSession.getLimit(PooledSession.TYPE_UDP);
		try (ServerSocket server = engineServer(null, 0x18); ServerSocket other = engineServer(null, 0x18))
		{
			// Four connections reach server: first, second, refused and third; other takes only
			// fourth.
			serve(server, 4);
			serve(other, 1);
			SSLContext context = context(null, null);
			SSLSessionContext sessions = context.getClientSessionContext();
			// set before any session exists
			sessions.setSessionTimeout(2);
			assertEquals(2, sessions.getSessionTimeout());
			SSLSocket first = connect(context, server);
			talk(first, "one");
			first.close();
			SSLSocket second = connect(context, server);
			// resuming creates no session
			second.setEnableSessionCreation(false);
			talk(second, "two");
			second.close();
			// The second socket may not create a session, so sharing the first socket's session
			// proves it was resumed.
			assertSame(first.getSession(), second.getSession());

			// 2100 ms passes the 2-second timeout, so the cached session expires.
			Thread.sleep(2100);
			SSLSocket refused = connect(context, server);
			refused.setEnableSessionCreation(false);
			// The only cached session has expired and creation is off, so the handshake must fail.
			assertThrows(SSLHandshakeException.class, refused::startHandshake);
			SSLSocket third = connect(context, server);
			talk(third, "three");
			third.close();
			assertNotSame(second.getSession(), third.getSession());
			// The expired session is no longer valid once the third socket has made a new one.
			assertFalse(second.getSession().isValid());

			// a session with another server lies next to the third in the cache
			SSLSocket fourth = connect(context, other);
			talk(fourth, "four");
			fourth.close();
			// A size of 0 evicts every cached session: both the third socket's and the fourth's.
			sessions.setSessionCacheSize(0);
			assertEquals(0, sessions.getSessionCacheSize());
			assertFalse(third.getSession().isValid());
			assertFalse(sessions.getIds().hasMoreElements());
			// both are gone from the cache
			assertNull(sessions.getSession(third.getSession().getId()));
		}
		finally
		{
			PooledSession.setLimit(PooledSession.TYPE_UDP, limit);
		}
	}
}
