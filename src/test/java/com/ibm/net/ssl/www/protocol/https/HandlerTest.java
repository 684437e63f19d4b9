/*
 * Drives https URL connections through Handler against engine servers built by https and CONNECT
 * proxies built by proxy, both serving every accepted connection on a daemon thread through serve.
 * The server logs each request as the client's port followed by the header lines and any body,
 * joined by "|"; tests compare these entries to check request lines, headers, whether two requests
 * shared one connection, and what reached the proxy. Tests that change the default Authenticator
 * or system properties set them back in finally.
 */
package com.ibm.net.ssl.www.protocol.https;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.jsse.JsseProvider;
import com.ibm.sslite.ObjectStore;
import com.ibm.sslite.SslServerSocket;
import com.ibm.sslite.TestSettings;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Path;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The https URL handler, against an engine server (and a CONNECT proxy) on 127.0.0.1, with the provider's socket factory. */
@Timeout(60)
class HandlerTest
{
	static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
	/**
	 * The reply has no Content-Length, so its body ends when the server closes the connection
	 * after replying.
	 */
	static final String HELLO = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\nhello";
	/**
	 * Shared by the tests, because reuse of a kept-alive connection also depends on the socket
	 * factory, as secondRequestReusesTheKeptAliveConnection shows.
	 */
	static final SSLSocketFactory FACTORY = context(null).getSocketFactory();

	static SSLContext context(TrustManager trust)
	{
		try
		{
			// Adding a provider that is already installed leaves the list unchanged, so calling
			// this once per context is harmless.
			Security.addProvider(new JsseProvider());
			SSLContext context = SSLContext.getInstance("TLS", new JsseProvider().getName());
			context.init(null, trust == null ? null : new TrustManager[] {trust}, null);
			return context;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	interface Conversation
	{
		void talk(Socket s, InputStream in, OutputStream out) throws IOException;
	}

	static void daemon(Runnable task)
	{
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	/** Hands each connection of the server to the conversation, on a thread of its own. */
	static ServerSocket serve(ServerSocket server, Conversation conversation)
	{
		// The accept loop ends once the server is closed; failures are ignored, and try (s) closes
		// each connection when its conversation ends.
		daemon(() -> {
			while (!server.isClosed())
				try
				{
					Socket s = server.accept();
					daemon(() -> {
						try (s)
						{
							conversation.talk(s, s.getInputStream(), s.getOutputStream());
						}
						catch (IOException e)
						{
						}
					});
				}
				catch (IOException e)
				{
				}
		});
		return server;
	}

	static List<String> head(InputStream in) throws IOException
	{
		List<String> lines = new ArrayList<>();
		// A null line means the stream ended and an empty line ends the header; either way an
		// empty list tells https that no request came.
		for (String line; (line = MessageHeader.readLine(in)) != null && !line.isEmpty(); )
			lines.add(line);
		return lines;
	}

	/**
	 * An engine server with the store and suite: each request, with the client's port and the body its
	 * Content-Length gives, is logged and answered with reply(request line); after the reply the
	 * connection closes, unless keep; a kept one closes when idle for 5 seconds.
	 */
	static ServerSocket https(List<String> log, boolean keep, ObjectStore store, int suite, Function<String, String> reply) throws IOException
	{
		return serve(new SslServerSocket(0, 5, LOCAL, TestSettings.cache(769, store, suite), null), (s, in, out) -> {
			// A kept connection that stays idle for 5 seconds fails the read and is closed; the
			// idle-timeout test sleeps 6 seconds to pass this.
			s.setSoTimeout(5000);
			for (List<String> req; !(req = head(in)).isEmpty(); )
			{
				// The prefix "Content-Length: " is 16 characters, so "Content-Length: 7" gives 7;
				// with no such header the sum is 0 and no body is read.
				byte[] body = new byte[req.stream().filter(l -> l.startsWith("Content-Length: ")).mapToInt(l -> Integer.parseInt(l.substring(16))).sum()];
				new DataInputStream(in).readFully(body);
				log.add(s.getPort() + " " + String.join("|", req) + (body.length > 0 ? "|" + new String(body) : ""));
				out.write(reply.apply(req.get(0)).getBytes());
				// Returning ends the conversation, and serve then closes the connection.
				if (!keep)
					return;
			}
		});
	}

	/** A CONNECT proxy that logs each request and tunnels to 127.0.0.1, or refuses each with a 407 Basic challenge. */
	static ServerSocket proxy(List<String> log, boolean refuse) throws IOException
	{
		return serve(new ServerSocket(0, 5, LOCAL), (s, in, out) -> {
			List<String> req = head(in);
			log.add(String.join("|", req));
			if (refuse)
				out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"p\"\r\n\r\n".getBytes());
			else
				try (Socket target = new Socket(LOCAL, Integer.parseInt(req.get(0).split("[: ]")[2])))
				{
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					// One thread copies replies from the target to the client while this thread
					// copies the client's bytes to the target, until the client closes.
					daemon(() -> {
						try
						{
							target.getInputStream().transferTo(out);
						}
						catch (IOException e)
						{
						}
					});
					in.transferTo(target.getOutputStream());
				}
		});
	}

	static URL url(ServerSocket server, String path, Handler handler) throws IOException
	{
		// Giving the handler directly makes URL use it, instead of whichever handler the JDK would
		// look up for https.
		return new URL(null, "https://127.0.0.1:" + server.getLocalPort() + path, handler);
	}

	static HttpsURLConnection open(URL url, SSLSocketFactory factory) throws IOException
	{
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setSSLSocketFactory(factory);
		return connection;
	}

	static String body(HttpsURLConnection connection) throws IOException
	{
		return new String(connection.getInputStream().readAllBytes());
	}

	/** Answers with user:secret; each question is logged as requestor, port, realm and scheme. */
	static Authenticator authenticator(List<String> asked)
	{
		return new Authenticator()
		{
			protected PasswordAuthentication getPasswordAuthentication()
			{
				// For example "SERVER 40000 r basic": requestor type, port, realm and scheme.
				asked.add(getRequestorType() + " " + getRequestingPort() + " " + getRequestingPrompt() + " " + getRequestingScheme());
				return new PasswordAuthentication("user", "secret".toCharArray());
			}
		};
	}

	/** A GET in a JVM of its own, which finds the handler through java.protocol.handler.pkgs. */
	public static void main(String[] args) throws Exception
	{
		// No handler is given, so URL finds one through the java.protocol.handler.pkgs property
		// set on the child JVM.
		HttpsURLConnection connection = open(new URL(args[0]), FACTORY);
		System.out.print(connection.getClass().getSimpleName() + " " + body(connection));
	}

	@Test
	void getReturnsStatusHeadersAndBody() throws Exception
	{
		List<String> log = new CopyOnWriteArrayList<>();
		try (ServerSocket server = https(log, false, null, 0x18, line -> HELLO))
		{
			HttpsURLConnection c = open(url(server, "/index", new Handler()), FACTORY);
			assertEquals(200, c.getResponseCode());
			assertEquals("OK", c.getResponseMessage());
			assertEquals("text/plain", c.getHeaderField("content-type"));
			assertEquals("hello", body(c));
			// The entry starts with the client's port, then the request line and the Host header
			// that names the server's port.
			assertTrue(log.get(0).endsWith(" GET /index HTTP/1.1|Host: 127.0.0.1:" + server.getLocalPort()), log.get(0));
			// URL keeps the first handler it finds for a protocol, so a new JVM looks it up
			Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-Djava.protocol.handler.pkgs=com.ibm.net.ssl.www.protocol", "-cp", System.getProperty("java.class.path"),
					HandlerTest.class.getName(), "https://127.0.0.1:" + server.getLocalPort() + "/pkgs").redirectErrorStream(true).start();
			// The child prints the connection's class name and the body, proving the looked-up
			// handler served the request.
			assertEquals("HttpsURLConnection2 hello", new String(java.getInputStream().readAllBytes()));
			assertTrue(log.get(1).contains(" GET /pkgs HTTP/1.1|"));
		}
	}

	@Test
	void postSendsTheBodyAndReadsTheReply() throws Exception
	{
		List<String> log = new CopyOnWriteArrayList<>();
		try (ServerSocket server = https(log, false, null, 0x18, line -> "HTTP/1.1 201 Created\r\n\r\nstored"))
		{
			HttpsURLConnection c = open(url(server, "/form", new Handler()), FACTORY);
			c.setDoOutput(true);
			c.getOutputStream().write("a=1&b=2".getBytes());
			assertEquals(201, c.getResponseCode());
			assertEquals("stored", body(c));
			// "a=1&b=2" is 7 bytes, so the handler sends Content-Length: 7 before the body.
			assertTrue(log.get(0).endsWith(" POST /form HTTP/1.1|Host: 127.0.0.1:" + server.getLocalPort() + "|Content-Length: 7|a=1&b=2"), log.get(0));
		}
	}

	@Test
	void getThroughTheProxyOfTheHandler() throws Exception
	{
		List<String> log = new CopyOnWriteArrayList<>(), proxied = new CopyOnWriteArrayList<>();
		try (ServerSocket server = https(log, false, null, 0x18, line -> HELLO); ServerSocket proxy = proxy(proxied, false))
		{
			HttpsURLConnection c = open(url(server, "/p", new Handler("127.0.0.1", proxy.getLocalPort())), FACTORY);
			assertEquals("hello", body(c));
			assertTrue(c.usingProxy());
			// The proxy sees only the CONNECT and its Host header; the GET itself travels inside
			// the tunnel, so the server logs it once.
			assertEquals(List.of("CONNECT 127.0.0.1:" + server.getLocalPort() + " HTTP/1.1|Host: 127.0.0.1:" + server.getLocalPort()), proxied);
			assertEquals(1, log.size());
		}
	}

	@Test
	void refusedTunnelAsksOnceAndSendsNoRequestInClear() throws Exception
	{
		List<String> proxied = new CopyOnWriteArrayList<>(), asked = new CopyOnWriteArrayList<>();
		Authenticator previous = Authenticator.getDefault();
		Authenticator.setDefault(authenticator(asked));
		try (ServerSocket proxy = proxy(proxied, true))
		{
			// Nothing need listen on port 1: the proxy refuses the tunnel, so the request never
			// reaches a server.
			HttpsURLConnection c = open(new URL(null, "https://127.0.0.1:1/secret", new Handler("127.0.0.1", proxy.getLocalPort())), FACTORY);
			assertThrows(IOException.class, c::getInputStream);
			// The authenticator is asked once, even though the proxy logged two CONNECTs, the
			// first and the one with credentials.
			assertEquals(List.of("PROXY " + proxy.getLocalPort() + " p basic"), asked);
			assertEquals(2, proxied.size());
			// a later use tries the tunnel again; the request never goes to the proxy
			assertThrows(IOException.class, c::getResponseCode);
			assertTrue(proxied.stream().allMatch(line -> line.startsWith("CONNECT ")), proxied.toString());
		}
		finally
		{
			Authenticator.setDefault(previous);
		}
	}

	@Test
	void nonProxyHostIsReachedWithoutTheTunnel() throws Exception
	{
		List<String> proxied = new CopyOnWriteArrayList<>();
		try (ServerSocket server = https(new ArrayList<>(), false, null, 0x18, line -> HELLO); ServerSocket proxy = proxy(proxied, false))
		{
			System.setProperty("http.nonProxyHosts", "127.0.0.1");
			HttpsURLConnection c = open(url(server, "/n", new Handler("127.0.0.1", proxy.getLocalPort())), FACTORY);
			assertEquals("hello", body(c));
			assertFalse(c.usingProxy());
			assertEquals(List.of(), proxied);
		}
		finally
		{
			System.clearProperty("http.nonProxyHosts");
		}
	}

	@Test
	void secondRequestReusesTheKeptAliveConnection() throws Exception
	{
		List<String> log = new CopyOnWriteArrayList<>();
		try (ServerSocket server = https(log, true, null, 0x18, line -> "HTTP/1.1 204 No Content\r\n\r\n"))
		{
			// Three requests: two with the shared factory, then one with a factory from another
			// context.
			for (SSLSocketFactory factory : List.of(FACTORY, FACTORY, context(null).getSocketFactory()))
			{
				HttpsURLConnection c = open(url(server, "/k", new Handler()), factory);
				assertEquals(204, c.getResponseCode());
				c.disconnect();
			}
			// one connection for both requests; another socket factory's request gets its own
			String port = log.get(0).split(" ")[0];
			assertEquals(port, log.get(1).split(" ")[0]);
			assertNotEquals(port, log.get(2).split(" ")[0]);
		}
	}

	@Test
	void connectionIdleLongerThanItsKeepAliveTimeoutIsNotReused() throws Exception
	{
		List<String> log = new CopyOnWriteArrayList<>();
		try (ServerSocket server = https(log, true, null, 0x18, line -> "HTTP/1.1 204 No Content\r\n\r\n"))
		{
			for (int i = 0; i < 2; i++)
			{
				HttpsURLConnection c = open(url(server, "/i", new Handler()), FACTORY);
				assertEquals(204, c.getResponseCode());
				c.disconnect();
				if (i == 0)
					Thread.sleep(6000);
			}
			assertNotEquals(log.get(0).split(" ")[0], log.get(1).split(" ")[0]);
		}
	}

	@Test
	void basicChallengeIsAnsweredOnceWithTheAuthenticatorsCredentials() throws Exception
	{
		List<String> log = new CopyOnWriteArrayList<>(), asked = new CopyOnWriteArrayList<>();
		Authenticator.setDefault(authenticator(asked));
		try (ServerSocket server = https(log, false, null, 0x18, line -> "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"r\"\r\n\r\n"))
		{
			// the server refuses them: the credentials go once, with one header more, and its 401 comes back
			assertEquals(401, open(url(server, "/b", new Handler()), FACTORY).getResponseCode());
			assertEquals(List.of("SERVER " + server.getLocalPort() + " r basic"), asked);
			assertEquals(2, log.size());
			// The retry carries exactly one header more than the first request: the credentials.
			assertEquals(log.get(0).split("\\|").length + 1, log.get(1).split("\\|").length);
			// a challenge with more than ten parameters
			asked.clear();
			// Ten parameters come before the realm, and the realm must still be found and passed
			// to the authenticator.
			try (ServerSocket many = https(new ArrayList<>(), false, null, 0x18, line -> "HTTP/1.1 401 Unauthorized\r\n"
					+ "WWW-Authenticate: Basic a=1, b=2, c=3, d=4, e=5, f=6, g=7, h=8, i=9, j=10, realm=\"r\"\r\n\r\n"))
			{
				assertEquals(401, open(url(many, "/b", new Handler()), FACTORY).getResponseCode());
				assertEquals(List.of("SERVER " + many.getLocalPort() + " r basic"), asked);
			}
		}
		finally
		{
			Authenticator.setDefault(null);
		}
	}

	@Test
	void certificateSuiteIsTrustedByTheConnectionsTrustManager() throws Exception
	{
		List<String> log = new CopyOnWriteArrayList<>(), asked = new CopyOnWriteArrayList<>();
		// An array, so the anonymous trust manager sees the change the test makes between the two
		// requests.
		boolean[] refuse = {true};
		X509TrustManager trust = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			// the chain comes as null: the provider builds it through a hidden certificate type
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				asked.add("server");
				if (refuse[0])
					throw new CertificateException("refused");
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};
		SSLSocketFactory factory = context(trust).getSocketFactory();
		try (ServerSocket server = https(log, false, TestSettings.own("server"), 0x0a, line -> HELLO))
		{
			assertThrows(IOException.class, () -> body(open(url(server, "/c", new Handler()), factory)));
			// The refusal ends the handshake, so no request reaches the server's log.
			assertEquals(List.of(), log);
			refuse[0] = false;
			HttpsURLConnection c = open(url(server, "/c", new Handler()), factory);
			c.setHostnameVerifier((host, session) -> true);
			assertEquals("hello", body(c));
			// One question per handshake: the refused one and the accepted one.
			assertEquals(List.of("server", "server"), asked);
		}
	}
}
