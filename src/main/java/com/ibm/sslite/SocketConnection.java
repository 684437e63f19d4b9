package com.ibm.sslite;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * The client side of the handshake: it sends the ClientHello, follows the
 * server's messages and answers them with its certificate, key exchange,
 * CertificateVerify and Finished, for SSL 3.0 and TLS 1.0 as HandshakeProcessor
 * speaks them on the server side.
 */
class SocketConnection extends SslConnection
{
	// the messages expected next; 1 (ChangeCipherSpec) and 16 (Finished) are SslConnection's
	private static final int EXPECT_HELLO = 2, EXPECT_CERTIFICATE = 4, EXPECT_KEY_EXCHANGE = 8,
		EXPECT_REQUEST = 32, EXPECT_DONE = 64, IDLE = 128;

	/** The server's port: client sessions are cached by address and port. */
	private final int port;
	/** The session offered for resumption, or a new one without an id. */
	private PooledSession offered;
	private boolean certificateRequested;

	SocketConnection(SslSocket socket, boolean sendCloseNotify, SessionCache context, int port, boolean sync)
		throws IOException, SslException
	{
		this.port = port;
		open(socket, sendCloseNotify, 0, context, sync);
	}

	/**
	 * Starts a handshake: at the connection's start (context null), or to
	 * renegotiate with new settings when no handshake is running.
	 */
	synchronized int initialize(SessionCache newContext)
	{
		if (newContext != null)
		{
			if (flags != IDLE)
				return 0;
			PooledSession.tryAcquire(session, this, false);
			session = null;
			context = newContext;
		}
		state = STATE_NEW;
		flags = EXPECT_HELLO;
		certificateRequested = false;
		clientVersion = protocolVersion != 0 ? protocolVersion : context.getProtocolVersion();
		offered = PooledSession.findOrCreate(context, peerAddress, port, context.timeouts[1]);
		generateRandom();
		byte[] id = offered.token;
		int idLength = id == null ? 0 : id.length;
		short[] suites = context.cipherSuiteIds;
		int length = 2 + 32 + 1 + idLength + 2 + 2 * suites.length + 2;
		int start = appendBuffer(null, 0, 4 + length);
		byte[] b = buffer;
		int pos = start + 4;
		ByteUtil.msbf2(clientVersion, b, pos);
		System.arraycopy(randoms[0], 0, b, pos + 2, 32);
		b[pos + 34] = (byte) idLength;
		pos += 35;
		if (idLength != 0)
			System.arraycopy(id, 0, b, pos, idLength);
		pos += idLength;
		ByteUtil.msbf2(2 * suites.length, b, pos);
		pos += 2;
		for (int i = 0; i < suites.length; i++, pos += 2)
			ByteUtil.msbf2(suites[i], b, pos);
		// only the null compression method
		b[pos] = 1;
		b[pos + 1] = 0;
		return writeRecord(1, b, start, length, true);
	}

	int handleHandshake(byte[] data, byte type, int offset, int length, int mode)
	{
		// the client does not speak SSL 2.0
		if (mode == 0)
			return 10;
		switch (type)
		{
		case 0:
			// HelloRequest: a new handshake, unless one is running
			return flags == IDLE ? initialize(context) : 0;
		case 2:
			if ((flags & EXPECT_HELLO) != 0)
				return processServerHello(data, offset, length);
			break;
		case 11:
			if ((flags & EXPECT_CERTIFICATE) != 0)
				return processCertificate(data, offset, length);
			break;
		case 12:
			if ((flags & EXPECT_KEY_EXCHANGE) != 0)
				return processServerKeyExchange(data, offset, length);
			break;
		case 13:
			if ((flags & EXPECT_REQUEST) != 0)
				return processCertificateRequest(data, offset, length);
			break;
		case 14:
			if ((flags & EXPECT_DONE) != 0)
				return processServerHelloDone(data, offset, length);
			break;
		case 20:
			if ((flags & 16) != 0)
			{
				int error = verifyFinished(data, offset, length);
				if (error == 0)
				{
					PooledSession.markInUse(session, this);
					reset();
					flags = IDLE;
				}
				return error;
			}
			break;
		}
		return 10;
	}

	/** Alerts about certificates end the handshake. */
	int handleWarning(int level, int description)
	{
		return 40;
	}

	private int processServerHello(byte[] data, int offset, int length)
	{
		int pos = offset + 4;
		int idLength = length < 42 ? 0 : data[pos + 34] & 0xff;
		if (length < 42 + idLength || idLength > 32)
			return 47;
		int version = ByteUtil.getInt(data, pos, 2);
		if (version > clientVersion
				|| !(version == 769 && context.tls10Enabled || version == 768 && context.ssl3Enabled))
			return 70;
		int idOffset = pos + 35;
		short suite = (short) ByteUtil.getInt(data, idOffset + idLength, 2);
		int i = context.cipherSuiteIds.length;
		while (--i >= 0 && context.cipherSuiteIds[i] != suite)
			;
		if (i < 0 || data[idOffset + idLength + 2] != 0)
			return 47;
		protocolVersion = version;
		setRandom(data, pos + 2, 32);
		appendBuffer(data, offset, length);
		byte[] token = offered.token;
		if (token != null && token.length == idLength && offered.serviceId == suite && offered.version == version
				&& ByteUtil.cmp(token, 0, data, idOffset, idLength))
		{
			// the server resumes the offered session
			session = offered;
			deriveKeys();
			flags = 1;
			return 0;
		}
		session = new PooledSession(context.serial, peerAddress, port, context.timeouts[1]);
		session.serviceId = suite;
		session.version = version;
		if (idLength != 0)
			System.arraycopy(data, idOffset, session.token = new byte[idLength], 0, idLength);
		if (!context.acceptSession(correlator, session))
			return 40;
		// anonymous suites name no key type and send no certificate
		flags = cipherFlags(suite) >>> 16 != 0 ? EXPECT_CERTIFICATE : EXPECT_KEY_EXCHANGE;
		return 0;
	}

	private int processCertificate(byte[] data, int offset, int length)
	{
		int error = readCertificateChain(data, offset, length);
		if (error != 0)
			return error;
		appendBuffer(data, offset, length);
		// with RSA key exchange the certificate's key may serve without a ServerKeyExchange
		flags = (cipherFlags(session.serviceId) & 3840) == 256
			? EXPECT_KEY_EXCHANGE | EXPECT_REQUEST | EXPECT_DONE : EXPECT_KEY_EXCHANGE;
		return 0;
	}

	private int processServerKeyExchange(byte[] data, int offset, int length)
	{
		boolean rsa = (cipherFlags(session.serviceId) & 3840) == 256;
		// a temporary RSA key (modulus, exponent) or the DH values p, g, Ys
		BigInteger[] values = new BigInteger[rsa ? 2 : 3];
		int pos = offset + 4, end = offset + length;
		for (int i = 0; i < values.length; i++)
		{
			int n = pos + 2 > end ? -1 : ByteUtil.getInt(data, pos, 2);
			if (n <= 0 || pos + 2 + n > end)
				return 47;
			values[i] = new BigInteger(1, data, pos + 2, n);
			pos += 2 + n;
		}
		SignerBase server = session.in;
		if (server != null)
		{
			// the values are signed with the key of the server's certificate
			int n = pos + 2 > end ? -1 : ByteUtil.getInt(data, pos, 2);
			if (pos + 2 + n != end)
				return 47;
			byte[] hash = hashKeyExchange(data, offset + 4, pos - offset - 4, null, 0, server.mode == 1);
			try
			{
				if (!server.verify(hash, 0, hash.length, server.mode == 1 ? 16777216 : 0, data, pos + 2, n))
					return protocolVersion == 769 ? 51 : 40;
			}
			catch (Exception e)
			{
				lastError = e;
				return 40;
			}
		}
		else if (pos != end)
			return 47;
		keyParameters = values;
		appendBuffer(data, offset, length);
		flags = EXPECT_REQUEST | EXPECT_DONE;
		return 0;
	}

	private int processCertificateRequest(byte[] data, int offset, int length)
	{
		int pos = offset + 4, end = offset + length;
		int types = data[pos] & 0xff;
		int list = pos + 1 + types;
		if (list + 2 > end || list + 2 + ByteUtil.getInt(data, list, 2) != end)
			return 47;
		boolean rsa = false, dss = false;
		for (int i = pos + 1; i < list; i++)
		{
			rsa |= data[i] == 1;
			dss |= data[i] == 2;
		}
		appendBuffer(data, offset, length);
		certificateRequested = true;
		// the client's chain of a key type the server takes, from the context's stores
		SignerBase chain = null;
		try
		{
			if (rsa)
				chain = context.lookupNode(correlator, data, list + 2, end - list - 2, 1, false);
			if (chain == null && dss)
				chain = context.lookupNode(correlator, data, list + 2, end - list - 2, 0, false);
		}
		catch (Exception e)
		{
			lastError = e;
			return 40;
		}
		session.out = chain;
		flags = EXPECT_DONE;
		return 0;
	}

	private int processServerHelloDone(byte[] data, int offset, int length)
	{
		if (length != 4)
			return 47;
		appendBuffer(data, offset, length);
		SignerBase own = certificateRequested ? session.out : null;
		int error = 0;
		if (own != null)
			error = sendCertificates();
		else if (certificateRequested)
		{
			if (protocolVersion == 769)
			{
				// TLS: an empty certificate list
				int start = appendBuffer(null, 0, 7);
				buffer[start + 4] = buffer[start + 5] = buffer[start + 6] = 0;
				error = writeRecord(11, buffer, start, 3, false);
			}
			else
				// SSL 3.0: the no_certificate warning
				error = sendAlert(1, 41);
		}
		if (error != 0)
			return error;
		if ((error = sendClientKeyExchange()) != 0)
			return error;
		if (own != null)
		{
			// CertificateVerify: the messages so far, signed with the client's key
			byte[] hash = computeMac(null, null, 0, own.mode == 1);
			byte[] signature;
			try
			{
				signature = own.generateSignature(hash, 0, hash.length, own.mode == 1 ? 16777216 : 0);
			}
			catch (Exception e)
			{
				lastError = e;
				return 40;
			}
			int start = appendBuffer(null, 0, 6 + signature.length);
			ByteUtil.msbf2(signature.length, buffer, start + 4);
			System.arraycopy(signature, 0, buffer, start + 6, signature.length);
			if ((error = writeRecord(15, buffer, start, 2 + signature.length, false)) != 0)
				return error;
		}
		deriveKeys();
		flags = 1;
		return sendFinished(true);
	}

	/** Sends the premaster secret, RSA encrypted or as a DH public value, and derives the master secret. */
	private int sendClientKeyExchange()
	{
		byte[] premaster, value;
		int prefix = 2;
		BigInteger[] key = keyParameters;
		keyParameters = null;
		try
		{
			if ((cipherFlags(session.serviceId) & 3840) == 256)
			{
				if (key == null)
				{
					if (session.in == null || !session.in.isRsa())
						return 40;
					key = session.in.publicKey;
				}
				premaster = new byte[48];
				ByteUtil.randomBytes(premaster, 2, 46);
				ByteUtil.msbf2(clientVersion, premaster, 0);
				value = ByteUtil.rsaCrypt(true, 2, key, premaster, 0, 48);
				// SSL 3.0 sends the encrypted secret without its length
				if (protocolVersion != 769)
					prefix = 0;
			}
			else
			{
				BigInteger[] own = ByteUtil.generateDhKey(key[0], key[1], 0, false);
				premaster = ByteUtil.dhAgree(own, key[2], false);
				byte[] y = own[2].toByteArray();
				value = y[0] != 0 ? y : Arrays.copyOfRange(y, 1, y.length);
			}
		}
		catch (Exception e)
		{
			lastError = e;
			return 40;
		}
		int start = appendBuffer(null, 0, 4 + prefix + value.length);
		if (prefix != 0)
			ByteUtil.msbf2(value.length, buffer, start + 4);
		System.arraycopy(value, 0, buffer, start + 4 + prefix, value.length);
		session.rawKey = prf(premaster, 4, randoms[0], randoms[1], 48, 0);
		return writeRecord(16, buffer, start, prefix + value.length, false);
	}
}
