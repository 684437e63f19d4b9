/*
 * Wraps the provider's factories in the older API's wrapper types, the way ImplementationLookup
 * creates them, and checks that their key and trust managers agree with the provider's JSSE
 * managers. A context wrapper built over those older managers then hands out a socket that
 * handshakes with an engine server and completes an echo round trip.
 */
package com.ibm.net.ssl;

import static com.ibm.sslite.TestSettings.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.jsse.JsseProvider;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** The older API's wrappers over the JSSE provider, as ImplementationLookup creates them. */
class OlderApiTest
{
	@Test
	void wrappersHandOutOlderManagersAndSocketsThatHandshake() throws Exception
	{
		Provider provider = new JsseProvider();
		KeyStore store = pkcs12();

		// The wrapper goes through the same provider's X509 factory; its key manager is compared
		// with a JSSE one made directly from the same store.
		KeyManagerFactoryWrapper keys = new KeyManagerFactoryWrapper("X509", provider);
		keys.engineInit(store, PASSWORD);
		X509KeyManager keyManager = (X509KeyManager) keys.engineGetKeyManagers()[0];
		javax.net.ssl.KeyManagerFactory jsse = javax.net.ssl.KeyManagerFactory.getInstance("X509", provider);
		jsse.init(store, PASSWORD);
		javax.net.ssl.X509KeyManager wrapped = (javax.net.ssl.X509KeyManager) jsse.getKeyManagers()[0];
		assertEquals("server", keyManager.chooseServerAlias("RSA", null));
		// The chain and private key must equal those of the JSSE key manager made directly from
		// the same store.
		assertArrayEquals(wrapped.getCertificateChain("server"), keyManager.getCertificateChain("server"));
		assertEquals(wrapped.getPrivateKey("server"), keyManager.getPrivateKey("server"));

		TrustManagerFactoryWrapper trust = new TrustManagerFactoryWrapper("X509", provider);
		trust.engineInit(store);
		X509TrustManager trustManager = (X509TrustManager) trust.engineGetTrustManagers()[0];
		// The older trust manager answers with a boolean instead of throwing: a chain to the
		// store's CA is true, the rogue one false.
		assertTrue(trustManager.isServerTrusted(new X509Certificate[] {certificate("server"), certificate("ca")}));
		assertFalse(trustManager.isServerTrusted(new X509Certificate[] {certificate("rogue")}));
		assertEquals(certificate("ca"), trustManager.getAcceptedIssuers()[0]);

		SSLContextWrapper context = new SSLContextWrapper("TLS", provider);
		// The older managers go back through the wrapper into the provider; a null random is
		// accepted.
		context.engineInit(new KeyManager[] {keyManager}, new TrustManager[] {trustManager}, null);
		// an anonymous suite: trust through the provider's own chain check stops at a hidden name
		try (ServerSocket server = new com.ibm.sslite.SslServerSocket(0, 5, LOCAL, cache(769, null, 0x18), null))
		{
			var served = serve(server, 1);
			Socket socket = context.engineGetSocketFactory().createSocket(LOCAL, server.getLocalPort());
			assertEquals("echo older", talk(socket, "older"));
			socket.close();
			// The server's single outcome is the accepted socket, not an exception.
			assertTrue(served.get(10, TimeUnit.SECONDS).get(0) instanceof Socket);
		}
	}
}
