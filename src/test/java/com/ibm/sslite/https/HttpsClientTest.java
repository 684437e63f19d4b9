/*
 * Drives HttpsClient end to end against short-lived servers on the loopback address. serve starts
 * a TLS or plain listener whose accept thread hands each socket to a Handler on a thread of its
 * own. https and proxy build on serve to answer requests or tunnel CONNECTs while logging what
 * they saw, and get writes one GET through a client and gathers the parsed reply plus its body.
 * useProxy and answer set system properties and the static authenticator, and clearProperties
 * undoes both after every test so that static client state does not carry over. engine sets the
 * client's session cache once, before any test runs.
 */
package com.ibm.sslite.https;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.net.ssl.www.protocol.http.HttpResponseHandler;
import com.ibm.net.ssl.www.protocol.https.MessageHeader;
import com.ibm.sslite.SslServerSocket;
import com.ibm.sslite.TestSettings;

/** The https client over the engine's sockets, against servers on 127.0.0.1. */
class HttpsClientTest
{
	static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
	static final String OK = "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello";
	/**
	 * The Keep-Alive header allows at most one second of idle time (timeout=1), which the reaper
	 * tests wait past; Content-Length 5 matches the five bytes of "hello", as it does in OK.
	 */
	static final String KEPT = "HTTP/1.1 200 OK\r\nConnection: Keep-Alive\r\nKeep-Alive: max=5, timeout=1\r\nContent-Length: 5\r\n\r\nhello";

	/** A server on 127.0.0.1 (TLS if secure) that hands each connection to the handler on its own thread. */
	static ServerSocket serve(boolean secure, Handler handler) throws IOException
	{
		// Port 0 lets the system pick a free port, which tests read back with getLocalPort; the
		// TLS listener uses the same one-version, one-suite settings that engine gives the client,
		// with no store.
		ServerSocket server = secure ? new SslServerSocket(0, 5, LOCAL, TestSettings.cache(769, null, 0x1b), null)
				: new ServerSocket(0, 5, LOCAL);
		Thread accept = new Thread(() -> {
			// Closing the server makes accept throw; the catch below swallows that and the loop
			// then sees isClosed and ends, so closing the ServerSocket in a test's try block is
			// enough to stop this thread.
			while (!server.isClosed())
				try
				{
					Socket s = server.accept();
					new Thread(() -> {
						// The socket is closed as soon as the handler returns, so a handler ends a
						// connection simply by returning.
						try (s)
						{
							handler.handle(s, s.getInputStream(), s.getOutputStream());
						}
						catch (IOException e)
						{
						}
					}).start();
				}
				catch (IOException e)
				{
				}
		});
		// A daemon thread cannot keep the JVM alive after the tests finish; the per-connection
		// threads are not daemons and end when their handler returns.
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	interface Handler
	{
		void handle(Socket s, InputStream in, OutputStream out) throws IOException;
	}

	/** The header lines up to the empty line, read byte by byte. */
	static List<String> head(InputStream in) throws IOException
	{
		List<String> lines = new ArrayList<>();
		// A null line (end of stream) stops the loop just as the blank line does, so a peer that
		// closes gives an empty list.
		for (String line; (line = MessageHeader.readLine(in)) != null && !line.isEmpty(); )
			lines.add(line);
		return lines;
	}

	/**
	 * An https server that answers each request of a connection with reply(request line), and closes
	 * the connection after a reply without a length; requests and closes are logged.
	 */
	static ServerSocket https(List<String> log, Function<String, String> reply) throws IOException
	{
		return serve(true, (s, in, out) -> {
			// An empty head means the client closed the connection or sent only a blank line, and
			// that ends the loop for this connection.
			for (List<String> req; !(req = head(in)).isEmpty(); )
			{
				// s.getPort is the client's port, so entries from one connection share a suffix
				// such as " #50123" and a new connection shows up as a different number.
				log.add(req.get(0) + " #" + s.getPort());
				String answer = reply.apply(req.get(0));
				out.write(answer.getBytes());
				out.flush();
				// Without a length the client can only find the end of the body by end of stream,
				// so the handler returns and the socket is closed without logging "closed".
				if (!answer.contains("Content-Length"))
					return;
			}
			log.add("closed #" + s.getPort());
		});
	}

	static URL url(ServerSocket server, String path) throws IOException
	{
		return new URL("https://127.0.0.1:" + server.getLocalPort() + path);
	}

	/** GET path through the client: the reply's header, and its body after the last line. */
	static MessageHeader get(HttpsClient client, String path) throws IOException
	{
		MessageHeader request = new MessageHeader();
		request.set(null, "GET " + path + " HTTP/1.1");
		request.set("Host", "127.0.0.1");
		client.writeRequests(request);
		MessageHeader reply = new MessageHeader();
		// The body is read to the end of the client's stream and stored under the made-up key
		// "body", so tests read it with findValue like any header.
		client.parseHTTP(reply, new HttpResponseHandler());
		reply.set("body", new String(client.getInputStream().readAllBytes()));
		return reply;
	}

	@BeforeAll
	static void engine()
	{
		HttpsClient.sessionCache = TestSettings.cache(769, null, 0x1b);
	}

	@AfterEach
	void clearProperties()
	{
		// Clearing the properties alone is not enough: resetProperties makes the client read them
		// again, and dropping defaultAuth keeps credentials from reaching later tests.
		for (String name : new String[] {"https.proxyHost", "https.proxyPort", "http.nonProxyHosts"})
			System.clearProperty(name);
		HttpsClient.resetProperties();
		HttpsURLConnection.defaultAuth = null;
	}

	@Test
	void newWritesTheRequestAndParsesTheReply() throws Exception
	{
		List<String> log = new CopyOnWriteArrayList<>();
		try (ServerSocket server = https(log, line -> OK))
		{
			MessageHeader reply = get(HttpsClient.New(url(server, "/index")), "/index");
			assertEquals("HTTP/1.0 200 OK", reply.getValue(0));
			assertEquals("text/plain", reply.findValue("content-type"));
			assertEquals("hello", reply.findValue("body"));
			assertTrue(log.get(0).startsWith("GET /index HTTP/1.1"));
		}
	}

	static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());

	/** A CONNECT proxy that answers 407 to a request without the Basic credentials; requests are logged. */
	static ServerSocket proxy(List<String> log) throws IOException
	{
		return serve(false, (s, in, out) -> {
			List<String> req = head(in);
			log.add(String.join("|", req));
			// The check is an exact match of a whole header line, so credentials pass only when
			// spelled "Proxy-Authorization: Basic ..." with a single space.
			if (!req.contains("Proxy-Authorization: " + BASIC))
			{
				out.write("HTTP/1.0 407 Proxy Authentication Required\r\n\r\n".getBytes());
				// Returning closes this connection, so each attempt at credentials arrives on a
				// new connection and gets its own log entry.
				return;
			}
			try (Socket target = new Socket(LOCAL, Integer.parseInt(req.get(0).split("[: ]")[2])))
			{
				out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
				// The copy from the target runs on its own thread while this thread copies the
				// client's bytes to the target, so both directions flow at once.
				new Thread(() -> {
					try
					{
						target.getInputStream().transferTo(out);
					}
					catch (IOException e)
					{
					}
				}).start();
				// This returns when the client closes its side; the target is then closed, which
				// ends the other copy.
				in.transferTo(target.getOutputStream());
			}
		});
	}

	/** Credentials for the proxy; each question's retry count is logged. */
	static List<Integer> answer(String... credentials)
	{
		List<Integer> asked = new CopyOnWriteArrayList<>();
		HttpsURLConnection.defaultAuth = new HttpsAuthenticator()
		{
			public boolean schemeSupported(String scheme)
			{
				return scheme.equals("basic");
			}

			public String authString(URL url, String scheme, String header)
			{
				return null;
			}

			public String proxyAuthString(URL url, String scheme, int retry)
			{
				asked.add(retry);
				// retry indexes the given credentials, so answer(BASIC) gives BASIC at retry 0 and
				// null at retry 1.
				return retry < credentials.length ? credentials[retry] : null;
			}
		};
		return asked;
	}

	static void useProxy(ServerSocket proxy, String nonProxyHosts)
	{
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		if (nonProxyHosts != null)
			System.setProperty("http.nonProxyHosts", nonProxyHosts);
		// Setting the properties alone does not change where the client connects; resetProperties
		// is needed after them.
		HttpsClient.resetProperties();
	}

	@Test
	void proxyTunnelAnswersA407OnceWithBasicCredentials() throws Exception
	{
		List<String> log = new CopyOnWriteArrayList<>(), proxied = new CopyOnWriteArrayList<>();
		try (ServerSocket server = https(log, line -> OK); ServerSocket proxy = proxy(proxied))
		{
			useProxy(proxy, null);
			List<Integer> asked = answer(BASIC);
			URL url = url(server, "/p");
			assertEquals("hello", get(HttpsClient.New(url), "/p").findValue("body"));
			// The first CONNECT, sent without credentials, draws a 407 and one question at retry
			// 0; the second CONNECT carries BASIC and is tunnelled.
			assertEquals(List.of(0), asked);
			assertEquals(2, proxied.size());
			assertTrue(proxied.get(0).startsWith("CONNECT 127.0.0.1:" + server.getLocalPort() + " HTTP/1.0|User-agent: "));
			assertFalse(proxied.get(0).contains("Proxy-Authorization"));
			assertTrue(proxied.get(1).contains("|Proxy-Authorization: " + BASIC + "|"));
			assertTrue(log.get(0).startsWith("GET /p HTTP/1.1"));
			// the credentials are cached: the next tunnel sends them without a 407
			get(HttpsClient.New(url), "/p");
			assertEquals(List.of(0), asked);
			assertTrue(proxied.get(2).contains("|Proxy-Authorization: " + BASIC + "|"));
		}
	}

	@Test
	void refusedCredentialsAreAskedForAgainThenTheTunnelFails() throws Exception
	{
		List<String> proxied = new CopyOnWriteArrayList<>();
		try (ServerSocket proxy = proxy(proxied))
		{
			useProxy(proxy, null);
			List<Integer> asked = answer("Basic d3Jvbmc=");
			// Port 1 is never reached because the proxy refuses both CONNECTs; retry 1 gets null
			// from answer, and the test expects the client then to give up with this message.
			IOException e = assertThrows(IOException.class, () -> HttpsClient.New(new URL("https://127.0.0.1:1/")));
			assertEquals("HTTPS: Proxy authentication failed", e.getMessage());
			assertEquals(List.of(0, 1), asked);
			assertEquals(2, proxied.size());
			assertTrue(proxied.get(1).contains("|Proxy-Authorization: Basic d3Jvbmc=|"));
		}
	}

	@Test
	void keptAliveClientIsReusedThenClosedByTheReaper() throws Exception
	{
		List<String> log = new CopyOnWriteArrayList<>();
		try (ServerSocket server = https(log, line -> KEPT))
		{
			URL url = url(server, "/k");
			HttpsClient first = HttpsClient.New(url);
			assertEquals("hello", get(first, "/k").findValue("body"));
			HttpsClient again = HttpsClient.New(url);
			assertSame(first, again);
			assertEquals("hello", get(again, "/k").findValue("body"));
			Thread.sleep(2500); // the server's timeout, and not LIFETIME
			// The reaper must have closed the idle connection after the server's one-second
			// timeout and dropped it, so New then builds a fresh client.
			assertTrue(first.serverSocket.isClosed());
			assertNotSame(first, HttpsClient.New(url));
			String port = log.get(0).substring(log.get(0).indexOf('#'));
			// Both GETs carry the same client port, so one connection served both, and the client
			// closed it afterwards.
			assertEquals(List.of("GET /k HTTP/1.1 " + port, "GET /k HTTP/1.1 " + port, "closed " + port), log.subList(0, 3));
		}
	}

	@Test
	void reaperEndsItsVectorWhileARequestHoldsTheCache() throws Exception
	{
		try (ServerSocket server = https(new ArrayList<>(), line -> KEPT))
		{
			URL url = url(server, "/r");
			get(HttpsClient.New(url), "/r");
			// Holding the cache's monitor across the one-second keep-alive timeout makes the
			// reaper run while the cache is locked.
			synchronized (HttpsClient.kac)
			{
				Thread.sleep(1500);
				// get and put take a vector inside the cache: a reaper holding one must not wait for the cache
				for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
					assertNotEquals(Thread.currentThread().getId(), t.getLockOwnerId(), t.getThreadName());
				// The reaper must still have removed the entry, even though this thread held the
				// cache the whole time.
				assertNull(HttpsClient.kac.get(url));
			}
		}
	}

	@Test
	void nonProxyHostGoesDirect() throws Exception
	{
		List<String> log = new CopyOnWriteArrayList<>(), proxied = new CopyOnWriteArrayList<>();
		try (ServerSocket server = https(log, line -> OK); ServerSocket proxy = proxy(proxied))
		{
			// The pattern 127.0.0.* matches the target host, so the proxy must log no CONNECT at
			// all.
			useProxy(proxy, "localhost|127.0.0.*");
			assertEquals("hello", get(HttpsClient.New(url(server, "/d")), "/d").findValue("body"));
			assertEquals(List.of(), proxied);
		}
	}

	@Test
	void aClosedConnectionIsReopenedOnceForTheRequest() throws Exception
	{
		List<String> log = new CopyOnWriteArrayList<>();
		// one kept-alive reply a connection, then the server closes it
		try (ServerSocket server = serve(true, (s, in, out) -> {
			// After one reply the handler returns and the socket closes, even though the reply
			// promised keep-alive.
			log.add(head(in).get(0) + " #" + s.getPort());
			out.write(KEPT.getBytes());
		}))
		{
			URL url = url(server, "/s");
			HttpsClient client = HttpsClient.New(url);
			get(client, "/s");
			assertSame(client, HttpsClient.New(url));
			// The cached client finds its connection closed and opens a new one, so the two log
			// entries differ in their port.
			assertEquals("hello", get(client, "/s").findValue("body"));
			assertEquals(2, log.size());
			assertNotEquals(log.get(0), log.get(1));
		}
		log.clear();
		// a server that never answers is asked twice
		try (ServerSocket server = serve(true, (s, in, out) -> log.add(head(in).get(0))))
		{
			// This handler logs the request and closes without a reply; two entries mean the
			// client retried once and then threw.
			assertThrows(IOException.class, () -> get(HttpsClient.New(url(server, "/n")), "/n"));
			assertEquals(2, log.size());
		}
	}

	@Test
	void replyWithoutLengthIsReadToItsEndAndNotKept() throws Exception
	{
		// This reply asks for keep-alive but has no length, and the https handler closes the
		// connection after it.
		try (ServerSocket server = https(new ArrayList<>(), line -> line.contains("/raw") ? "no status line"
				: "HTTP/1.1 200 OK\r\nConnection: Keep-Alive\r\n\r\nhello"))
		{
			URL url = url(server, "/u");
			HttpsClient client = HttpsClient.New(url);
			assertEquals("hello", get(client, "/u").findValue("body"));
			// A body that ends only at end of stream leaves nothing to reuse, so the client must
			// not be kept or returned again by New.
			assertFalse(client.isKeepingAlive());
			assertNotSame(client, HttpsClient.New(url));
			// without a status line the reply is all body, the bytes read to look for one too
			MessageHeader raw = get(HttpsClient.New(url), "/raw");
			assertEquals("unknown/unknown", raw.findValue("content-type"));
			assertEquals("no status line", raw.findValue("body"));
		}
	}
}
