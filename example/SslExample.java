package com.ibm.sslite;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts an SslServerSocket and an SslSocket on 127.0.0.1, sends a line each way
 * and prints what came back with the protocol version and suite id.
 * Arguments: the server's certificate and PKCS#8 key (DER), and the CA certificate
 * the client trusts; by default the test certificates.
 */
public class SslExample
{
	public static void main(String[] args) throws Exception
	{
		String dir = "src/test/resources/certs/";
		byte[] cert = Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : dir + "server.der"));
		byte[] key = Files.readAllBytes(Paths.get(args.length > 1 ? args[1] : dir + "server.key"));
		byte[] ca = Files.readAllBytes(Paths.get(args.length > 2 ? args[2] : dir + "ca.der"));

		ObjectStore serverStore = new ObjectStore();
		serverStore.findChild(new SignerBase(cert, key, "server"), "server");
		SessionCache serverSettings = new SessionCache();
		serverSettings.addListener(serverStore);

		ObjectStore clientStore = new ObjectStore();
		clientStore.setNodeFlags(clientStore.findChild(new SignerBase(ca, "ca"), "ca"), 1);
		SessionCache clientSettings = new SessionCache();
		clientSettings.addListener(clientStore);

		InetAddress local = InetAddress.getByName("127.0.0.1");
		try (SslServerSocket server = new SslServerSocket(0, 1, local, serverSettings, null))
		{
			Thread answer = new Thread(() -> {
				try (Socket socket = server.accept())
				{
					String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					new PrintStream(socket.getOutputStream(), true).println("server got: " + line);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			});
			answer.start();
			try (SslSocket client = new SslSocket(local, server.getLocalPort(), clientSettings, false, null))
			{
				new PrintStream(client.getOutputStream(), true).println("hello from the client");
				String reply = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
				PooledSession session = client.getSession();
				System.out.println(reply);
				System.out.printf("protocol version 0x%04x, cipher suite 0x%04x%n", session.getType(), session.serviceId);
			}
			answer.join();
		}
	}
}
