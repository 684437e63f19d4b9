/*
 * Runs client and server connections over loopback sockets and checks the sessions that both sides
 * end with, across protocol versions and cipher suite ids. serve runs an echo server on a pool
 * thread. server and connect build the sockets around a SessionCache made by the TestSettings
 * helpers, and talk sends a line and reads its echo. Beyond the round trip, the tests cover
 * session resumption, client certificates, refusal alerts, renegotiation, peers that do not speak
 * SSL, the session pool limits and the bounds of the cache settings.
 */
package com.ibm.sslite;

import static com.ibm.sslite.TestSettings.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The engine over real sockets on 127.0.0.1. */
class EngineTest
{
	/** A server that accepts once, echoes each line and hands back its socket at the peer's close. */
	static CompletableFuture<SslSocket> serve(SslServerSocket server)
	{
		// An IOException travels as the cause of a RuntimeException, and get() reports it inside
		// an ExecutionException, which is why the garbage test unwraps two causes.
		return CompletableFuture.supplyAsync(() -> {
			try
			{
				SslSocket socket = (SslSocket) server.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintStream out = new PrintStream(socket.getOutputStream(), true);
				// readLine returns null once the client's close ends the input. Closing and
				// returning the socket lets a test read the server's session afterwards.
				for (String line; (line = in.readLine()) != null; )
					out.println("echo " + line);
				socket.close();
				return socket;
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	static SslServerSocket server(SessionCache cache) throws IOException
	{
		// Port 0 takes any free port, with a backlog of 5, bound to LOCAL.
		return new SslServerSocket(0, 5, LOCAL, cache, null);
	}

	static SslSocket connect(SslServerSocket server, SessionCache cache) throws IOException
	{
		return new SslSocket(LOCAL, server.getLocalPort(), cache, false, null);
	}

	@ParameterizedTest
	@CsvSource({
		"769, 0x0a, server", "768, 0x0a, server", "769, 0x04, server", "768, 0x06, server",
		"769, 0x09, server", "768, 0x03, server", "769, 0x02, server", "769, 0x16, server",
		"768, 0x16, server", "769, 0x13, dsa", "768, 0x13, dsa", "769, 0x1b, ", "768, 0x18, "})
	void handshakeCarriesDataBothWaysAndCloses(int version, String suite, String key) throws Exception
	{
		// The CSV gives suites as hex strings, which Integer.decode reads, so 0x1b becomes 27. An
		// empty key column arrives as null, and then the client must end with no peer chain from
		// getSslInput.
		int id = Integer.decode(suite);
		try (SslServerSocket server = server(cache(version, key == null ? null : own(key), id)))
		{
			CompletableFuture<SslSocket> peer = serve(server);
			SslSocket client = connect(server, cache(version, trusting("ca"), id));
			assertEquals("echo hello", talk(client, "hello"));
			assertEquals(version, client.getSession().getType());
			assertEquals(id, client.getSession().serviceId);
			assertEquals(key == null, client.getSslInput() == null);
			client.close();
			// the server saw the close_notify as the end of its input
			assertEquals(id, peer.get(10, TimeUnit.SECONDS).getSession().serviceId);
		}
	}

	@Test
	void secondConnectionResumesTheSessionWithoutCertificates() throws Exception
	{
		// chains counts verifyChain calls through the overriding subclass. Both connections share
		// this cache, so a count of 1 shows that the resumed handshake checked no certificate.
		int[] chains = new int[1];
		SessionCache cache = new SessionCache()
		{
			protected synchronized boolean verifyChain(Object c, SignerBase node, boolean flag)
			{
				chains[0]++;
				return super.verifyChain(c, node, flag);
			}
		};
		cache.addListener(trusting("ca"));
		try (SslServerSocket server = server(cache(769, own("server"))))
		{
			serve(server);
			SslSocket first = connect(server, cache);
			talk(first, "one");
			first.close();
			serve(server);
			SslSocket second = connect(server, cache);
			assertEquals("echo two", talk(second, "two"));
			assertArrayEquals(first.getSession().getSessionId(), second.getSession().getSessionId());
			assertEquals(1, chains[0]);
			second.close();
		}
	}

	@ParameterizedTest
	@CsvSource({"769", "768"})
	void serverAsksForTheClientCertificate(int version) throws Exception
	{
		SessionCache serverCache = cache(version, own("server"));
		serverCache.addListener(trusting("ca"));
		// With MODE_REQUIRED the server must receive a client certificate that chains to ca, and
		// the client's own key lets it send one.
		serverCache.clientAuthMode = SessionCache.MODE_REQUIRED;
		try (SslServerSocket server = server(serverCache))
		{
			CompletableFuture<SslSocket> peer = serve(server);
			SessionCache clientCache = cache(version, own("client"));
			clientCache.addListener(trusting("ca"));
			SslSocket client = connect(server, clientCache);
			talk(client, "with");
			client.close();
			// The server's socket, returned after the close, gives the client's certificate node
			// from getSslInput, and its encoding must be client.der.
			SignerBase chain = peer.get(10, TimeUnit.SECONDS).getSslInput();
			assertArrayEquals(read("client.der"), chain.getEncoded());

			// without a certificate: refused when required, let in when optional
			CompletableFuture<SslSocket> refusing = serve(server);
			// A client with trust but no key of its own fails with IOException, and the server's
			// future fails as well.
			assertThrows(IOException.class, () -> talk(connect(server, cache(version, trusting("ca"))), "without"));
			assertThrows(Exception.class, () -> refusing.get(10, TimeUnit.SECONDS));
			// The mode is changed on the cache that the running server already uses. The next
			// client without a certificate is admitted, and the server ends with no client chain.
			serverCache.clientAuthMode = SessionCache.MODE_OPTIONAL;
			CompletableFuture<SslSocket> optional = serve(server);
			SslSocket admitted = connect(server, cache(version, trusting("ca")));
			assertEquals("echo without", talk(admitted, "without"));
			admitted.close();
			assertNull(optional.get(10, TimeUnit.SECONDS).getSslInput());
		}
	}

	@ParameterizedTest
	@CsvSource({"769, 48", "768, 46"})
	void untrustedServerIsRefusedWithAnAlert(int version, int alert) throws Exception
	{
		try (SslServerSocket server = server(cache(version, own("rogue"))))
		{
			serve(server);
			// The rogue chain leads to other, which the client does not trust. The client
			// constructor fails with reason 1 and the alert that the CSV pairs with each version.
			SslException e = assertThrows(SslException.class, () -> connect(server, cache(version, trusting("ca"))));
			assertEquals(1, e.reason);
			assertEquals(alert, e.alert);
		}
	}

	@Test
	void setParametersRenegotiatesAnOpenConnection() throws Exception
	{
		try (SslServerSocket server = server(cache(769, own("server"), 0x0a, 0x05)))
		{
			serve(server);
			// Both sides allow suites 0x0a and 0x05. Setting a clone that allows only 0x05 on the
			// open client starts a new handshake, seen after the next write: the session then
			// reports 0x05 and a new id.
			SessionCache cache = cache(769, trusting("ca"), 0x0a, 0x05);
			SslSocket client = connect(server, cache);
			assertEquals("echo before", talk(client, "before"));
			byte[] id = client.getSession().getSessionId();
			SessionCache other = (SessionCache) cache.clone();
			other.cipherSuiteIds = new short[] {0x05};
			client.setParameters(other);
			new PrintStream(client.getOutputStream(), true).println("after");
			// The 11 bytes are "echo after" and its newline.
			assertEquals("echo after\n", new String(client.getInputStream().readNBytes(11)));
			assertEquals(0x05, client.getSession().serviceId);
			assertFalse(Arrays.equals(id, client.getSession().getSessionId()));
			client.close();
		}
	}

	@Test
	void garbageInsteadOfAHandshakeEndsWithAnSslException() throws Exception
	{
		// The whole test is bounded at 20 seconds, so a side waiting for a handshake that never
		// comes fails instead of hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			try (SslServerSocket server = server(cache(769, own("server"))))
			{
				CompletableFuture<SslSocket> peer = serve(server);
				try (Socket plain = new Socket(LOCAL, server.getLocalPort()))
				{
					// The SSL server gets a plain HTTP request. The first byte it sends back must
					// be 21, and its accept thread ends with an SslException two causes down.
					plain.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
					assertEquals(21, plain.getInputStream().read());
				}
				Throwable e = assertThrows(Exception.class, () -> peer.get(10, TimeUnit.SECONDS));
				assertTrue(e.getCause().getCause() instanceof SslException);
			}
			try (ServerSocket plain = new ServerSocket(0, 5, LOCAL))
			{
				CompletableFuture.runAsync(() -> {
					try (Socket s = plain.accept(); OutputStream out = s.getOutputStream())
					{
						// A plain server sends an HTTP reply and then waits for one byte, so the
						// socket stays open while the client reads. The client's constructor must
						// fail with alert 10.
						out.write("HTTP/1.0 200 OK\r\n\r\nnot a handshake".getBytes());
						s.getInputStream().read();
					}
					catch (IOException e)
					{
					}
				});
				SslException e = assertThrows(SslException.class,
						() -> new SslSocket(LOCAL, plain.getLocalPort(), cache(769, trusting("ca")), false, null));
				assertEquals(10, e.alert);
			}
		});
	}

	@Test
	void sessionPoolLimitsAndSettingsBounds() throws Exception
	{
		// Suite 0x18 runs with no keys on either side. After the close, the client's session waits
		// idle in the TYPE_UDP pool, which the next assertion counts.
		try (SslServerSocket server = server(cache(769, null, 0x18)))
		{
			serve(server);
			SslSocket client = connect(server, cache(769, null, 0x18));
			talk(client, "pooled");
			PooledSession session = client.getSession();
			client.close();
			// the closed connection left its session idle in the client bucket
			assertTrue(PooledSession.getCount(PooledSession.TYPE_UDP) >= 1);
			int limit = PooledSession.getLimit(PooledSession.TYPE_UDP);
			// A limit of 0 empties the pool at once and invalidates the held session. The old
			// limit is restored afterwards.
			PooledSession.setLimit(PooledSession.TYPE_UDP, 0);
			assertEquals(0, PooledSession.getCount(PooledSession.TYPE_UDP));
			assertFalse(session.isValid());
			PooledSession.setLimit(PooledSession.TYPE_UDP, limit);
			// an expired session at the tail goes once; the limit then takes the oldest live one
			PooledSession[] idle = new PooledSession[3];
			for (int i = 0; i < 3; i++)
				try (SslServerSocket other = server(cache(769, null, 0x18)))
				{
					serve(other);
					SessionCache settings = cache(769, null, 0x18);
					// Only the first of the three sessions gets a 2-second timeout, and sleeping
					// 2.1 seconds lets it expire.
					if (i == 0)
						settings.setTimeout(1, 2);
					SslSocket idleClient = connect(other, settings);
					talk(idleClient, "idle");
					idle[i] = idleClient.getSession();
					idleClient.close();
				}
			Thread.sleep(2100);
			// A limit of 1 drops the expired session and then the oldest live one, idle[1], which
			// leaves idle[2].
			PooledSession.setLimit(PooledSession.TYPE_UDP, 1);
			assertFalse(idle[1].isValid());
			assertTrue(idle[2].isValid());
			assertEquals(1, PooledSession.getCount(PooledSession.TYPE_UDP));
			PooledSession.setLimit(PooledSession.TYPE_UDP, limit);
			// Pool type 2 is refused, and so is a negative limit.
			assertThrows(KeyStoreError.class, () -> PooledSession.setLimit(2, 1));
			assertThrows(KeyStoreError.class, () -> PooledSession.setLimit(PooledSession.TYPE_TCP, -1));
		}
		SessionCache cache = new SessionCache();
		// Timeout type 1 takes a full day. Type 2 accepts at most ten minutes, since 601 seconds
		// fails, and type 3 is refused.
		cache.setTimeout(1, 24 * 60 * 60);
		assertEquals(24 * 60 * 60, cache.getTimeout(1));
		assertThrows(KeyStoreError.class, () -> cache.setTimeout(2, 10 * 60 + 1));
		assertThrows(KeyStoreError.class, () -> cache.getTimeout(3));
		ObjectStore store = new ObjectStore();
		cache.addListener(store);
		cache.removeListener(store);
		// Removing a listener that was already removed throws.
		assertThrows(KeyStoreError.class, () -> cache.removeListener(store));
		// Here every supported suite has an empty name, and an empty suite list is refused.
		String[] names = cache.getCipherSuiteNames();
		assertEquals(SessionCache.SUPPORTED_SUITES.length, names.length);
		assertTrue(Arrays.stream(names).allMatch(String::isEmpty));
		assertThrows(KeyStoreError.class, () -> cache.setCipherSuites(""));
	}
}
