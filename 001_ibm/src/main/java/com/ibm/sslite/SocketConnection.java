package com.ibm.sslite;

import java.io.IOException;

/**
 * The client side of the handshake.
 */
class SocketConnection extends SslConnection
{
	SocketConnection (SslSocket socket, boolean sendCloseNotify, SessionCache context, int port, boolean keepAlive)
		throws IOException, SslException
	{
		throw new UnsupportedOperationException ("issue 5");
	}

	int initialize (SessionCache context)
	{
		throw new UnsupportedOperationException ("issue 5");
	}

	int encryptRecord (byte[] data, byte type, int offset, int length, int mode)
	{
		throw new UnsupportedOperationException ("issue 5");
	}

	int processBlock (int level, int description)
	{
		throw new UnsupportedOperationException ("issue 5");
	}
}
