/*
 * Runs the record and handshake machinery shared by both sides of an SSL 2.0, SSL 3.0 or TLS 1.0
 * connection over an SslSocket, with subclasses supplying handleHandshake, handleWarning and
 * initialize. open builds a writer and a reader RecordLayer, starts the handshake through
 * initialize, and then either pumps records itself (sync) or waits on this monitor while another
 * thread drives it. Incoming records reach handleRecord, which reassembles messages and dispatches
 * them. Handshake bytes collect in buffer so computeMac and prf can hash the transcript, and
 * deriveKeys splits the master secret into per-side entries indexed by sideIndex. Failures gather
 * in lastError and end in shutdown, which sets STATE_CLOSED.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.InetAddress;

abstract class SslConnection
{

	/**
	 * Seven label byte arrays, indexed by prf's labelIndex: index 0 or 1 for Finished (by side), 2
	 * or 3 for export keys, 5 for the key block and 6 for export IVs.
	 */
	static final byte labels[][];
	/**
	 * Both pads are 64 bytes, of 0x36 and 0x5c, used as HMAC pads in prf and as the 48-byte SSL
	 * 3.0 pads in computeMac.
	 */
	static final byte innerPad[];
	static final byte outerPad[];
	/**
	 * Indexed by sideIndex, so computeMac can hash either the own sender or the peer's sender.
	 */
	static final byte finishedSenders[][];
	/**
	 * Per-suite flag words read by cipherFlags and deriveKeys, indexed by the suite's low byte,
	 * with values of 98 and up moved down by 70 so that 98 lands on entry 28.
	 */
	static final int lookupTable[] = {
		0, -2105474815, -2105474814, -2105462511, -2105474799, -2105474798, -2105462495, -2105474750,
		-2105462478, -2105474766, -2105474734, 274994, 262706, 262738, 209458, 197170,
		197202, 144178, 131890, 131922, 78642, 66354, 66386, 13073,
		785, 13106, 818, 850, -2105458382, 148274, -2105458414, 148242,
		131858};
	static final int STATE_NEW = 0;
	static final int STATE_CONNECTED = 1;
	static final int STATE_CLOSING = 2;
	static final int STATE_CLOSED = 3;
	static final int STATE_ERROR = 4;
	/**
	 * handleRecord tests bit 1 before it accepts a change cipher spec and then sets flags to 16.
	 */
	static final int FLAG_STREAM = 1;
	static final int FLAG_TLS = 2;
	static final int FLAG_SHA = 4;
	static final int FLAG_NO_CLOSE = 8;
	static final int FLAG_EXTENDED = 16;
	SessionCache context;
	/**
	 * True when the calling thread reads records itself; false when another thread does, and the
	 * two meet through wait and notifyAll on this object.
	 */
	boolean sync;
	boolean holdsSession;
	boolean sendCloseNotify;
	/**
	 * Set by open in non-sync mode before it waits, and cleared by verifyFinished when it wakes
	 * open.
	 */
	boolean renegotiating;
	Object correlator;
	SslSocket socket;
	InetAddress peerAddress;
	PooledSession session;
	PooledSession pendingSession;
	RecordLayer reader;
	RecordLayer writer;
	BigInteger keyParameters[];
	int state;
	/**
	 * 0 while no close problem is known, 1 after a non-graceful shutdown, -1 once closeConnection
	 * finished, and otherwise the last receiveRecord result seen while draining.
	 */
	int closeStatus;
	int clientVersion;
	int protocolVersion;
	Exception lastError;
	/**
	 * 0 or 1. It selects this side's slot in randoms, macSecrets, encryptionKeys and ivBlocks, and
	 * sideIndex ^ 1 selects the peer's slot.
	 */
	private int sideIndex;
	int flags;
	/**
	 * Two 32-byte randoms, one per side, filled by generateRandom and setRandom.
	 */
	final byte randoms[][] = new byte[2][];
	private final byte macSecrets[][] = new byte[2][];
	private final byte encryptionKeys[][] = new byte[2][];
	private final byte ivBlocks[][] = new byte[2][];
	/**
	 * Holds a record-layer message that spans several records until pendingOffset reaches
	 * pendingLength.
	 */
	private byte pendingData[];
	private int pendingLength;
	private int pendingOffset;
	/**
	 * Two bytes reused for alerts and for the one-byte change cipher spec body.
	 */
	private byte alertBuffer[] = new byte[2];
	/**
	 * Handshake transcript; bufferUsed counts valid bytes and processedCount counts those already
	 * fed into macStateA and macStateB.
	 */
	byte buffer[];
	int bufferUsed;
	int processedCount;
	private boolean finished;
	/**
	 * Scratch digest states, allocated on first use and shared by prf, computeMac, hashKeyExchange
	 * and deriveKeys.
	 */
	int hashState[];
	int hashState2[];
	/**
	 * Running MD5 (A) and SHA-1 (B) states over the transcript, created on the first computeMac
	 * call.
	 */
	int macStateA[];
	int macStateB[];

	/**
	 * Builds labels from the decoded strings using the decoded charset name, falling back to the
	 * platform default charset if that encoding throws.
	 */
	static
	{
		labels = new byte[7][];
		String labelStrings[] = {
			decodeString(""), decodeString(""), decodeString(""), decodeString(""),
			decodeString(""), decodeString(""), decodeString("")
		};
		for(int i = 0; i < 7; i++)
		{
			try
			{
				labels[i] = labelStrings[i].getBytes(decodeString(""));
			}
			catch(Throwable throwable)
			{
				labels[i] = labelStrings[i].getBytes();
			}
		}
		innerPad = new byte[64];
		outerPad = new byte[64];
		for(int i = 0; i < 64; i++)
		{
			innerPad[i] = 54;
			outerPad[i] = 92;
		}
		// the SSL 3.0 Finished senders of client and server
		finishedSenders = new byte[][] {{0x43, 0x4c, 0x4e, 0x54}, {0x53, 0x52, 0x56, 0x52}};
	}
	
	/**
	 * Looks up the flag word for a suite. For example, suite 0x0104 uses entry 4 and suite 0x0062
	 * (98) uses entry 28.
	 */
	static int cipherFlags(int suite)
	{
		int index = suite & 0xff;
		if(index >= 98)
			index -= 70;
		return lookupTable[index];
	}
	
	/**
	 * Sets up both record layers and runs the first handshake, returning normally when it connects
	 * or reaches STATE_ERROR and throwing otherwise. A non-SslException error is rethrown as is;
	 * otherwise an SslException (code 4 after a non-graceful shutdown, else 3) is tagged with the
	 * peer address and correlator.
	 */
	synchronized void open(SslSocket socket1, boolean sendCloseNotify, int sideIndex1, SessionCache context1, boolean sync1)
		throws IOException, SslException
	{
		context = context1;
		socket = socket1;
		correlator = socket1.correlator;
		this.sendCloseNotify = sendCloseNotify;
		sideIndex = sideIndex1;
		sync = sync1;
		peerAddress = socket1.getInetAddress();
		writer = new RecordLayer(this, socket1.rawOutput(), null, sync1);
		reader = new RecordLayer(this, null, socket1.rawInput(), sync1);
		if(initialize(null) == 0)
		{
			// Timeout in milliseconds for the handshake wait, where 0 means wait without limit.
			int readTimeout = context1.timeouts[2];
			try
			{
				if(!sync1)
				{
					// another thread drives the handshake and wakes us up
					renegotiating = true;
					if(readTimeout == 0)
						wait();
					else
						wait(readTimeout);
					// verifyFinished notifies, clears renegotiating and then waits itself, so this
					// notifyAll releases it once open has woken.
					if(!renegotiating)
						notifyAll();
				} else
				{
					while(reader.receiveRecord(readTimeout) == 0 && state == STATE_NEW)
						;
				}
			}
			catch(InterruptedException interruptedexception)
			{ }
			if(state == STATE_CONNECTED || state == STATE_ERROR)
			{
				// An error state still returns, but the writer is marked failed so later writes
				// stop.
				if(state != STATE_CONNECTED)
					writer.failed = true;
				socket.setSoTimeout(socket.soTimeout);
				return;
			}
			if(state == STATE_NEW)
			{
				// A handshake still in STATE_NEW after the wait is closed without sending
				// close_notify.
				this.sendCloseNotify = false;
				closeConnection();
			}
		}
		if(lastError != null && !(lastError instanceof SslException))
		{
			if(lastError instanceof RuntimeException)
				throw (RuntimeException)lastError;
			throw (IOException)lastError;
		}
		SslException error = lastError == null ? new SslException(closeStatus != 1 ? 3 : 4, 0, null) : (SslException)lastError;
		error.peer = peerAddress;
		error.correlator = correlator;
		throw error;
	}
	
	synchronized PooledSession getPendingSession()
	{
		return pendingSession;
	}
	
	/**
	 * Hands the session to PooledSession.tryAcquire with the graceful flag, closes the writer and
	 * the socket, and wakes waiters in non-sync mode. The socket is asked for close_notify only if
	 * sendCloseNotify is set, closeStatus is 0 and no error was recorded.
	 */
	private void shutdown(boolean graceful)
	{
		PooledSession.tryAcquire(session, this, graceful);
		writer.close();
		if(!graceful)
			closeStatus = 1;
		state = STATE_CLOSED;
		if(socket != null)
			try
			{
				socket.closeUnderlying(sendCloseNotify && closeStatus == 0 && lastError == null);
				socket = null;
			}
			catch(IOException ioexception)
			{ }
		if(sync)
			return;
		notifyAll();
	}
	
	/**
	 * Closes a connection that was never closed, skipping close_notify and ignoring any exception.
	 */
	protected void finalize()
	{
		try
		{
			if(state == STATE_CLOSED)
				return;
			sendCloseNotify = false;
			closeConnection();
		}
		catch(Exception exception) { }
	}
	
	/**
	 * Appends length bytes to the transcript and returns the offset where they start. A null src
	 * only reserves the space, which sendCertificates then fills in place. Growth keeps the used
	 * bytes and adds 4096 spare: with 100 allocated, 90 used and 20 appended, the new array has
	 * 120 + 4096 = 4216 bytes.
	 */
	final int appendBuffer(byte src[], int srcOffset, int length)
	{
		int currentSize = buffer != null ? buffer.length : 0;
		int oldUsed = bufferUsed;
		int remaining = currentSize - oldUsed;
		if(remaining < length)
		{
			int newSize = currentSize + length;
			byte newBuf[] = new byte[newSize + 4096];
			if(currentSize != 0)
				System.arraycopy(buffer, 0, newBuf, 0, oldUsed);
			buffer = newBuf;
		}
		if(src != null)
			System.arraycopy(src, srcOffset, buffer, oldUsed, length);
		bufferUsed += length;
		return oldUsed;
	}
	
	/**
	 * Writes the transcript hashes into mac: MD5 at macLength (when withMd5) and SHA-1 at
	 * macLength + extraLen. With macLength 0 and withMd5, that gives 16 bytes of MD5 followed by
	 * 20 bytes of SHA-1. A null mac gets totalLen + 20 bytes.
	 */
	final byte[] computeMac(byte payload[], byte mac[], int macLength, boolean withMd5)
	{
		int extraLen = withMd5 ? 16 : 0;
		int totalLen = macLength + extraLen;
		if(mac == null)
			mac = new byte[totalLen + 20];
		if(macStateA == null)
		{
			ByteUtil.md5Init(macStateA = new int[21]);
			ByteUtil.sha1Init(macStateB = new int[86]);
		}
		byte output[] = null;
		// hash the buffered handshake messages in whole 64 byte blocks
		while(true)
		{
			// Feeds whole 64-byte blocks first. In TLS, 130 pending bytes take two passes (128
			// without output, then 2 with output), while exactly 128 bytes finish in one pass
			// because the remainder is zero.
			int chunk = bufferUsed - processedCount;
			if(chunk / 64 > 0)
			{
				if(protocolVersion != 768 && chunk % 64 == 0)
					output = mac;
				chunk &= 0x7fffffc0;
			} else
			{
				// SSL 3.0 stops here with fewer than 64 bytes left, because the pads below must be
				// appended before the last block.
				if(protocolVersion == 768)
					break;
				output = mac;
			}
			// Without withMd5, MD5 is still updated on non-final passes so it stays in step with
			// SHA-1; only its final output is skipped.
			if(withMd5 || output == null)
				ByteUtil.md5(macStateA, buffer, processedCount, chunk, output, macLength);
			ByteUtil.sha1(macStateB, buffer, processedCount, chunk, output, totalLen);
			if(output != null)
				return mac;
			processedCount += chunk;
		}
		// SSL 3.0 finishes the hashes with the master secret and the pads
		byte innerInput[] = new byte[112];
		// Outer input is master secret (48) plus outer pad (48) plus inner digest at 96, for 112
		// bytes with MD5. SHA-1 uses only 40 pad bytes, so its digest goes at 88 and its outer
		// hash covers 108 bytes.
		System.arraycopy(session.rawKey, 0, innerInput, 0, 48);
		System.arraycopy(outerPad, 0, innerInput, 48, 48);
		int savedUsed = bufferUsed;
		// The sender, secret and inner pad are appended only for hashing; bufferUsed is restored
		// afterwards so they never stay in the transcript.
		if(payload != null)
			appendBuffer(payload, 0, 4);
		appendBuffer(session.rawKey, 0, 48);
		appendBuffer(innerPad, 0, 48);
		if(hashState == null)
			hashState = new int[86];
		if(withMd5)
		{
			ByteUtil.md5(macStateA, buffer, processedCount, bufferUsed - processedCount, innerInput, 96);
			ByteUtil.md5(ByteUtil.md5Init(hashState), innerInput, 0, 112, mac, macLength);
		}
		// Drops the last 8 inner-pad bytes because the SHA-1 pad is 40 bytes, not 48.
		ByteUtil.sha1(macStateB, buffer, processedCount, bufferUsed - processedCount - 8, innerInput, 88);
		ByteUtil.sha1(ByteUtil.sha1Init(hashState), innerInput, 0, 108, mac, totalLen);
		bufferUsed = savedUsed;
		return mac;
	}
	
	/**
	 * Drops all key material, the transcript and the digest states so that a new handshake starts
	 * from scratch.
	 */
	final void reset()
	{
		randoms[0] = macSecrets[0] = encryptionKeys[0] = ivBlocks[0] = randoms[1] = macSecrets[1] = encryptionKeys[1] = ivBlocks[1] = buffer = null;
		bufferUsed = processedCount = 0;
		macStateA = macStateB = hashState = hashState2 = null;
		finished = false;
	}
	
	/**
	 * Own random: 4 bytes of big-endian seconds since the epoch, then 28 random bytes.
	 */
	final void generateRandom()
	{
		int seconds = (int)(System.currentTimeMillis() / 1000L);
		randoms[sideIndex] = new byte[32];
		ByteUtil.putInt(seconds, randoms[sideIndex], 0);
		ByteUtil.randomBytes(randoms[sideIndex], 4, 28);
	}
	
	/**
	 * Stores the peer's random in a fresh 32-byte slot. Longer input keeps its last 32 bytes (40
	 * bytes skip the first 8); shorter input is right-aligned after zero bytes (16 bytes land at
	 * 16..31).
	 */
	final void setRandom(byte data[], int offset, int length)
	{
		int len = length > 32 ? 32 : length;
		offset += length > 32 ? length - 32 : 0;
		int index = sideIndex ^ 1;
		randoms[index] = new byte[32];
		System.arraycopy(data, offset, randoms[index], 32 - len, len);
	}
	
	/**
	 * Returns an array of outPos + resultLength bytes whose derived bytes start at index
	 * resultLength, so outPos is the count and resultLength the start. sendFinished asks for 12
	 * bytes at 4 and leaves room for the header. SSL 3.0 ignores the label; TLS uses
	 * labels[labelIndex] and, when firstRandom is null, uses the 36-byte transcript hash as its
	 * seed.
	 */
	final byte[] prf(byte binarySecret[], int labelIndex, byte firstRandom[], byte randomBytes[], int outPos, int resultLength)
	{
		if(hashState == null)
			hashState = new int[86];
		if(hashState2 == null)
			hashState2 = new int[86];
		int total = outPos + resultLength;
		byte digest[] = new byte[total];
		if(protocolVersion == 768)
		{
			// SSL 3.0: MD5(secret + SHA1(salt + secret + randoms)) with salts "A", "BB", "CCC", ...
			int rounds = (total + 15) / 16;
			int secretLen = binarySecret.length;
			byte hash[] = new byte[binarySecret.length + 20];
			int inputLen = rounds + secretLen + 64;
			byte input[] = new byte[inputLen];
			System.arraycopy(binarySecret, 0, input, rounds, secretLen);
			System.arraycopy(binarySecret, 0, hash, 0, secretLen);
			System.arraycopy(firstRandom, 0, input, rounds + secretLen, 32);
			System.arraycopy(randomBytes, 0, input, rounds + secretLen + 32, 32);
			ByteUtil.sha1Init(hashState);
			ByteUtil.md5Init(hashState2);
			for(int round = 0; ; round++)
			{
				for(int j = 0; j <= round; j++)
					input[rounds - 1 - j] = (byte)(65 + round);
				int start = rounds - 1 - round;
				ByteUtil.sha1(hashState, input, start, inputLen - start, hash, secretLen);
				// MD5 over the secret followed by the SHA-1 result writes 16 output bytes at
				// hash[secretLen].
				ByteUtil.md5(hashState2, hash, 0, secretLen + 20, hash, secretLen);
				for(int j = 0; j < 16; j++)
				{
					digest[resultLength] = hash[secretLen + j];
					if(++resultLength == total)
						return digest;
				}
			}
		}
		// TLS 1.0: P_MD5 over the first half of the secret xor P_SHA1 over the second half
		int half = binarySecret == null ? -1 : (binarySecret.length + 1) / 2;
		int outIndex = resultLength;
		byte label[] = labels[labelIndex];
		// inner holds a 64-byte keyed pad, then label and seed, plus 20 spare bytes so a digest
		// can sit in front of the seed. With no randoms the seed is label plus 36.
		byte inner[] = new byte[label.length + (firstRandom == null ? 120 : firstRandom.length + randomBytes.length + 84)];
		byte outer[] = new byte[84];
		int seedLen = inner.length - 84;
		System.arraycopy(label, 0, inner, 64, label.length);
		int pos = label.length + 64;
		if(firstRandom != null)
		{
			System.arraycopy(firstRandom, 0, inner, pos, firstRandom.length);
			System.arraycopy(randomBytes, 0, inner, pos + firstRandom.length, randomBytes.length);
		} else
		{
			// without randoms the seed is the handshake hash
			computeMac(null, inner, pos, true);
		}
		int secretOffset = 0;
		passes:
		while(true)
		{
			System.arraycopy(innerPad, 0, inner, 0, 64);
			System.arraycopy(outerPad, 0, outer, 0, 64);
			// With a null secret the pads are used unkeyed, and secretOffset becomes -1, which
			// only selects the SHA-1 pass.
			if(binarySecret != null)
			{
				int j = 0;
				do
				{
					inner[j] = (byte)(0x36 ^ binarySecret[j + secretOffset]);
					outer[j] = (byte)(0x5c ^ binarySecret[j + secretOffset]);
					j++;
				} while(j < half);
			}
			if(secretOffset == 0)
			{
				ByteUtil.md5(ByteUtil.md5Init(hashState), inner, 0, 64, null, 0);
				ByteUtil.md5(ByteUtil.md5Init(hashState2), outer, 0, 64, null, 0);
			} else
			{
				ByteUtil.sha1(ByteUtil.sha1Init(hashState), inner, 0, 64, null, 0);
				ByteUtil.sha1(ByteUtil.sha1Init(hashState2), outer, 0, 64, null, 0);
			}
			int hashLen = seedLen;
			while(true)
			{
				if(secretOffset == 0)
				{
					ByteUtil.md5(hashState, inner, 64, hashLen, outer, 64);
					// On the first round the seed moves 16 bytes right (20 for SHA-1), so each new
					// digest can be written at 64 directly in front of it.
					if(outIndex == resultLength)
					{
						System.arraycopy(inner, 64, inner, 80, seedLen);
						hashLen = 16;
					}
					ByteUtil.md5(hashState2, outer, 64, 16, inner, 64);
					ByteUtil.md5(hashState, inner, 64, seedLen + 16, outer, 64);
					ByteUtil.md5(hashState2, outer, 64, 16, outer, 64);
					for(int j = 0; j < 16; j++)
					{
						digest[outIndex] = outer[64 + j];
						if(++outIndex == total)
						{
							// The MD5 pass is complete. The seed is moved back to 64 and the outer
							// loop reruns with the SHA-1 half of the secret.
							outIndex = resultLength;
							secretOffset = binarySecret == null ? -1 : binarySecret.length - half;
							System.arraycopy(inner, 80, inner, 64, seedLen);
							continue passes;
						}
					}
				} else
				{
					ByteUtil.sha1(hashState, inner, 64, hashLen, outer, 64);
					if(outIndex == resultLength)
					{
						System.arraycopy(inner, 64, inner, 84, seedLen);
						hashLen = 20;
					}
					ByteUtil.sha1(hashState2, outer, 64, 20, inner, 64);
					ByteUtil.sha1(hashState, inner, 64, seedLen + 20, outer, 64);
					ByteUtil.sha1(hashState2, outer, 64, 20, outer, 64);
					for(int j = 0; j < 20; j++)
					{
						// SHA-1 output is XORed over the MD5 output already in digest.
						digest[outIndex] ^= outer[64 + j];
						if(++outIndex == total)
							return digest;
					}
				}
			}
		}
	}
	
	/**
	 * Same output layout as computeMac, but hashes randoms[0], randoms[1] and
	 * payload[payloadOffset..] in one go, with no transcript involved.
	 */
	final byte[] hashKeyExchange(byte payload[], int payloadOffset, int payloadLength, byte mac[], int macLength, boolean withMd5)
	{
		int extraLen = withMd5 ? 16 : 0;
		int totalLen = macLength + extraLen;
		if(mac == null)
			mac = new byte[20 + totalLen];
		byte input[] = new byte[64 + payloadLength];
		System.arraycopy(randoms[0], 0, input, 0, 32);
		System.arraycopy(randoms[1], 0, input, 32, 32);
		System.arraycopy(payload, payloadOffset, input, 64, payloadLength);
		if(hashState == null)
			hashState = new int[86];
		if(withMd5)
			ByteUtil.md5(ByteUtil.md5Init(hashState), input, 0, input.length, mac, macLength);
		ByteUtil.sha1(ByteUtil.sha1Init(hashState), input, 0, input.length, mac, totalLen);
		return mac;
	}
	
	/**
	 * Expands the master secret into MAC secrets, keys and IVs for both sides, using the suite's
	 * flag word. The block holds two MAC secrets, then two key materials, then two IVs. For a
	 * 20-byte MAC with cipherType 80: 2 * (20 + 24) + 2 * 8 = 104 bytes.
	 */
	final void deriveKeys()
	{
		int offset = 0;
		int suite = session.serviceId & 0xff;
		if(suite >= 98)
			suite -= 70;
		suite = lookupTable[suite];
		boolean export = (suite & 0x6000) != 0;
		int macLength = (suite & 0xf) == 1 ? 16 : 20;
		int cipherType = suite & 0xf0;
		int keyLength;
		int keyMaterial;
		if(cipherType == 80)
		{
			keyLength = 24;
			keyMaterial = 24;
		} else
		if(cipherType == 48)
		{
			keyMaterial = (suite & 0x2000) != 0 ? 5 : 8;
			keyLength = 8;
		} else
		if(cipherType != 0)
		{
			keyMaterial = !export ? 16 : (suite & 0x4000) == 0 ? 5 : 7;
			keyLength = 16;
		} else
		{
			keyLength = 0;
			keyMaterial = 0;
		}
		// Only cipher types above 16 carry an 8-byte IV.
		int ivLength = cipherType <= 16 ? 0 : 8;
		int ivOffset = 2 * (macLength + keyMaterial);
		byte keyBlock[] = prf(session.rawKey, 5, randoms[1], randoms[0], ivOffset + 2 * ivLength, 0);
		byte material[] = keyBlock;
		for(int side = 0; side < 2; side++)
		{
			System.arraycopy(material, offset, macSecrets[side] = new byte[macLength], 0, macLength);
			offset += macLength;
		}
		if(keyMaterial == 0)
			return;
		// Export key material is short (5 or 7 bytes). SSL 3.0 needs 64 extra bytes for the
		// randoms appended before MD5.
		byte key[] = export ? new byte[keyMaterial + (protocolVersion == 769 ? 0 : 64)] : null;
		for(int side = 0; side < 2; side++)
		{
			encryptionKeys[side] = new byte[keyLength];
			System.arraycopy(material, offset, export ? key : encryptionKeys[side], 0, keyMaterial);
			offset += keyMaterial;
			if(export)
			{
				// export ciphers stretch the short key material
				if(protocolVersion == 769)
				{
					encryptionKeys[side] = prf(key, side + 2, randoms[0], randoms[1], keyLength, 0);
				} else
				{
					// SSL 3.0 export puts this side's random first, then the other's. MD5 output
					// reuses the first 16 bytes of the block as scratch, which is possible because
					// both MAC secrets were already copied out and the other key material lies
					// further on.
					System.arraycopy(randoms[side], 0, key, keyMaterial, 32);
					System.arraycopy(randoms[side ^ 1], 0, key, keyMaterial + 32, 32);
					ByteUtil.md5(ByteUtil.md5Init(hashState), key, 0, key.length, material, 0);
					System.arraycopy(material, 0, encryptionKeys[side], 0, keyLength);
				}
			}
			if(ivLength != 0)
			{
				if(export)
				{
					if(protocolVersion == 769)
					{
						if(side == 0)
						{
							// TLS export derives one 16-byte IV block on side 0, which both sides
							// then read from at offsets 0 and 8.
							keyBlock = prf(null, 6, randoms[0], randoms[1], 2 * ivLength, 0);
							ivOffset = 0;
						}
					} else
					{
						// SSL 3.0 export IVs are the first 8 bytes of MD5 over the randoms stored
						// behind the key material.
						ByteUtil.md5(ByteUtil.md5Init(hashState), key, keyMaterial, 64, keyBlock, 0);
						ivOffset = 0;
					}
				}
				System.arraycopy(keyBlock, ivOffset, ivBlocks[side] = new byte[ivLength], 0, ivLength);
				ivOffset += ivLength;
			}
		}
	}
	
	/**
	 * Handles a first read before the record layer takes over. It returns 0 when handleHandshake
	 * accepts the data; otherwise it sends an alert (10 by default, 47 after any throwable) or an
	 * SSL 2.0 error, shuts down and returns -1.
	 */
	final synchronized int read(byte buf[], int readOffset, int readLength)
	{
		if(state == STATE_CLOSED)
			return -1;
		int result = 10;
		try
		{
			if(sideIndex != 0 && state == STATE_NEW)
			{
				result = handleHandshake(buf, buf[readOffset], readOffset, readLength, 0);
				if(result == 0)
					return 0;
			}
		}
		catch(Throwable throwable)
		{
			result = 47;
		}
		if(sideIndex == 0 && context.ssl2Enabled)
		{
			result = -1;
			if(state == STATE_NEW)
			{
				if(buf[readOffset] == 0)
				{
					// A leading zero byte is taken as an SSL 2.0 error. Its 16-bit code maps to
					// code / 2 + 40, so 0x0002 gives 41, mirroring sendHeader.
					int value = ((buf[readOffset + 1] & 0xff) << 8 | buf[readOffset + 2] & 0xff) / 2 + 40;
					lastError = new SslException(2, value, null);
				} else
				{
					result = handleHandshake(buf, buf[readOffset], readOffset, readLength, 0);
					if(result == 0)
						return 0;
				}
			}
			if(result > 0)
				result = sendHeader(2, result);
		}
		if(result > 0)
			sendAlert(2, result);
		shutdown(false);
		return -1;
	}
	
	/**
	 * Reassembles one message per record type (1 byte for type 20, 2 for 21, and for 22 a 4-byte
	 * header plus its 24-bit length) and dispatches each in turn. It returns 0 when all input is
	 * consumed, the type when more bytes are awaited, -2 after close_notify, and otherwise shuts
	 * down. For example, a header announcing 300 bytes in a 100-byte record allocates 304 bytes
	 * and returns 22.
	 */
	final synchronized int handleRecord(int type, byte buf[], int offset, int length)
	{
		int result = -1;
		try
		{
			while(true)
			{
				if(length <= 0)
					return 0;
				int start;
				if(pendingData == null)
				{
					pendingData = buf;
					if(type == 20)
					{
						pendingLength = 1;
					} else
					if(type == 21)
					{
						pendingLength = 2;
					} else
					if(type == 22)
					{
						pendingLength = 4;
						if(length >= 4)
							pendingLength += ByteUtil.getInt(buf, offset + 1, 3);
					}
					if(pendingLength > length)
					{
						System.arraycopy(buf, offset, pendingData = new byte[pendingLength], 0, length);
						pendingOffset = length;
						return type;
					}
					start = offset;
					length -= pendingLength;
					offset += pendingLength;
				} else
				{
					// continue a message split across records
					if(type == 22 && pendingOffset < 4)
					{
						int count = 4 - pendingOffset;
						if(count > length)
							count = length;
						System.arraycopy(buf, offset, pendingData, pendingOffset, count);
						pendingOffset += count;
						if(pendingOffset < 4)
							return type;
						length -= count;
						offset += count;
						pendingLength += ByteUtil.getInt(pendingData, 1, 3);
						System.arraycopy(pendingData, 0, pendingData = new byte[pendingLength], 0, pendingOffset);
					}
					int count = pendingLength - pendingOffset;
					if(count > length)
						count = length;
					System.arraycopy(buf, offset, pendingData, pendingOffset, count);
					pendingOffset += count;
					if(pendingOffset < pendingLength)
						return type;
					length -= count;
					offset += count;
					start = 0;
				}
				byte message[] = pendingData;
				pendingData = null;
				if(state == STATE_CLOSED)
					return -1;
				if(type == 22)
				{
					if(state == STATE_CLOSING)
						break;
					result = handleHandshake(message, message[start], start, pendingLength, 3);
					if(result == 0)
						continue;
					break;
				}
				if(type == 20)
				{
					if(state == STATE_CLOSING)
						break;
					if(message[start] != 1)
					{
						result = 47;
						break;
					}
					// A change cipher spec is refused unless bit 1 of flags was set; after it the
					// reader switches to the peer's secrets.
					if((flags & 1) == 0)
					{
						result = 10;
						break;
					}
					int side = sideIndex ^ 1;
					reader.update(macSecrets[side], encryptionKeys[side], ivBlocks[side]);
					flags = 16;
					continue;
				}
				if(type == 21)
				{
					int level = message[start];
					if(level != 1 && level != 2)
					{
						result = 47;
						break;
					}
					int description = message[start + 1];
					if(description == 0)
					{
						// close_notify is answered with our own unless we are already closing,
						// then the connection shuts down gracefully.
						if(level == 1 && state != STATE_CLOSING)
							sendAlert(1, 0);
						shutdown(true);
						return -2;
					}
					if(state != STATE_CLOSING)
					{
						if(level == 1)
						{
							if(protocolVersion == 769)
							{
								if(description == 90)
									continue;
								if(description == 100)
									return 40;
							}
							// Warnings 42 to 46 (41 to 46 in SSL 3.0 when sideIndex is 1) go to
							// handleWarning; other warnings are refused with 47.
							if(description >= 42 - (protocolVersion == 768 ? sideIndex : 0) && description <= 46)
							{
								result = handleWarning(level, description);
								if(result == 0)
									continue;
								break;
							}
							result = 47;
							break;
						}
						if(lastError == null)
							lastError = new SslException(2, description, null);
					}
				}
				break;
			}
		}
		catch(Throwable throwable)
		{
			result = 47;
		}
		if(result > 0)
		{
			sendAlert(2, result);
			result = -1;
		}
		shutdown(false);
		return result;
	}
	
	/**
	 * Ends the connection for a failure reported with an alert number. -2 on a connected link
	 * means a graceful close; a positive alert is sent, or under SSL 2.0 only recorded. The
	 * exception is kept only if no earlier error exists, and the result is -1.
	 */
	final synchronized int fail(int alert, Exception exception)
	{
		if(state == STATE_CLOSED)
			return -1;
		if(state != STATE_CLOSING)
		{
			if(alert == -2)
			{
				if(state == STATE_CONNECTED)
				{
					shutdown(true);
					return -2;
				}
			} else
			if(alert > 0)
			{
				if(protocolVersion == 512)
					lastError = new SslException(1, alert, null);
				else
					sendAlert(2, alert);
			}
		}
		if(lastError == null)
			lastError = exception;
		shutdown(false);
		return -1;
	}
	
	abstract int handleWarning(int level, int description);
	
	abstract int handleHandshake(byte data[], byte type, int offset, int length, int mode);
	
	abstract int initialize(SessionCache newContext);
	
	/**
	 * Parses a certificate message: a 4-byte header, a 24-bit list length that must equal
	 * recLength - 7, then entries of a 24-bit length plus the encoding. One 500-byte certificate
	 * gives recLength 510. Each certificate after the first is checked against the one before it,
	 * the complete chain goes to context.verifyChain, and on success it is stored in session.in.
	 * The result is 0 or an alert number.
	 */
	final int readCertificateChain(byte buf[], int recOffset, int recLength)
	{
		int remaining = recLength - 7;
		if(remaining >= 0 && ByteUtil.getInt(buf, recOffset + 4, 3) == remaining)
		{
			// In TLS, an empty list on side 1 is accepted only if context.allowSession agrees.
			if(remaining == 0 && protocolVersion == 769 && sideIndex != 0)
			{
				try
				{
					if(context.allowSession(correlator))
						return 0;
				}
				catch(Exception exception)
				{
					lastError = exception;
				}
				return 40;
			}
			int pos = recOffset + 7;
			SignerBase first = null;
			SignerBase previous = null;
			while(remaining >= 3)
			{
				try
				{
					int certLength = ByteUtil.getInt(buf, pos, 3);
					pos += 3;
					if(certLength <= 0)
						break;
					remaining -= 3;
					if(remaining < certLength)
						break;
					byte data[] = new byte[certLength];
					System.arraycopy(buf, pos, data, 0, certLength);
					SignerBase chain = new SignerBase(data, null);
					if(first == null)
						first = chain;
					else
						chain.verifies(previous, true);
					previous = chain;
					pos += certLength;
					if((remaining -= certLength) == 0)
					{
						if(context.verifyChain(correlator, first, sideIndex != 0))
						{
							session.in = first;
							return 0;
						}
						return protocolVersion == 769 ? 48 : 46;
					}
				}
				catch(KeyStoreError keystoreerror)
				{
					lastError = keystoreerror;
					if(keystoreerror.reason == 12)
						return 45;
					if(keystoreerror.reason == 13)
						return 45;
					if(keystoreerror.reason == 25)
						return 44;
					if(keystoreerror.reason == 11)
						return 43;
					return 42;
				}
				catch(Exception exception)
				{
					lastError = exception;
					return 42;
				}
			}
		}
		return 47;
	}
	
	/**
	 * Checks the peer's Finished against a value computed with the peer's label or sender, before
	 * the message joins the transcript. The expected length is 12 bytes in TLS and 36 (MD5 plus
	 * SHA-1) in SSL 3.0.
	 */
	final int verifyFinished(byte record[], int recOffset, int recLength)
	{
		int j = recLength - 4;
		byte finishedHash[];
		if(protocolVersion == 769)
		{
			if(j != 12)
				return 50;
			finishedHash = prf(session.rawKey, sideIndex ^ 1, null, null, 12, 0);
		} else
		{
			if(j != 36)
				return 47;
			finishedHash = computeMac(finishedSenders[sideIndex ^ 1], null, 0, true);
		}
		int i = recOffset + 4;
		int m = 0;
		int left = j;
		// left reaches -1 only if all j bytes match.
		while(--left >= 0 && record[i++] == finishedHash[m++])
			;
		if(left >= 0)
			return protocolVersion == 769 ? 51 : 40;
		// If ours is not sent yet, the peer's Finished is first added to the transcript so our
		// Finished covers it.
		if(!finished)
		{
			appendBuffer(record, recOffset, recLength);
			if(sendFinished(false) != 0)
				return -1;
		}
		try
		{
			if(!context.acceptSessionData(correlator, pendingSession = session, session.rawKey))
				return 40;
		}
		catch(Exception exception)
		{
			lastError = exception;
			return 40;
		}
		state = STATE_CONNECTED;
		writer.enable(0L);
		reader.enable(context.timeouts[0]);
		// Wakes open waiting in non-sync mode, then waits until open notifies back.
		if(!sync && renegotiating)
		{
			notifyAll();
			renegotiating = false;
			try
			{
				wait();
			}
			catch(InterruptedException interruptedexception) { }
		}
		return 0;
	}
	
	/**
	 * Writes a two-byte alert and returns -1 for fatal, 0 for warning. A fatal alert records an
	 * SslException wrapping any earlier non-SslException error. Write failures are ignored for
	 * close_notify (description 0).
	 */
	final int sendAlert(int level, int description)
	{
		// SSL 2.0 has no alerts
		if(protocolVersion == 512)
			return -1;
		alertBuffer[0] = (byte)level;
		if(level == 2 && !(lastError instanceof SslException))
			lastError = new SslException(1, description, lastError);
		alertBuffer[1] = (byte)description;
		try
		{
			writer.write(21, alertBuffer, 0, 2, 2);
		}
		catch(Exception exception)
		{
			if(description != 0)
			{
				if(lastError == null)
					lastError = exception;
				return -1;
			}
		}
		if(level == 2)
			return -1;
		return 0;
	}
	
	/**
	 * Fills a 4-byte handshake header in place at offset (message type, then a 24-bit big-endian
	 * length, so 300 gives 00 01 2C) and sends it as record type 22. Callers must leave those 4
	 * bytes free in front of the body. Interrupted writes are retried.
	 */
	final int writeRecord(int type, byte buf[], int offset, int length, boolean flush)
	{
		buf[offset] = (byte)type;
		int pos = offset + 1;
		for(int shift = 3; shift-- > 0;)
			buf[pos++] = (byte)(length >>> shift * 8);
		while(true)
		{
			try
			{
				writer.write(22, buf, offset, length + 4, flush ? 2 : 0);
				return 0;
			}
			catch(InterruptedIOException interruptedioexception) { }
			catch(IOException ioexception)
			{
				if(lastError == null)
					lastError = ioexception;
				return -1;
			}
		}
	}
	
	/**
	 * Sends the one-byte change cipher spec, switches the writer to this side's secrets, then
	 * sends Finished. With peerFollows, our Finished, header included, is added to the transcript
	 * so the peer's Finished can be checked against it.
	 */
	final int sendFinished(boolean peerFollows)
	{
		alertBuffer[0] = 1;
		try
		{
			writer.write(20, alertBuffer, 0, 1, 2);
		}
		catch(Exception exception)
		{
			if(lastError == null)
				lastError = exception;
			return -1;
		}
		writer.update(macSecrets[sideIndex], encryptionKeys[sideIndex], ivBlocks[sideIndex]);
		byte finishedHash[] = protocolVersion == 769 ? prf(session.rawKey, sideIndex, null, null, 12, 4) : computeMac(finishedSenders[sideIndex], null, 4, true);
		if(writeRecord(20, finishedHash, 0, protocolVersion == 769 ? 12 : 36, true) != 0)
			return -1;
		if(peerFollows)
			appendBuffer(finishedHash, 0, finishedHash.length);
		finished = true;
		return 0;
	}
	
	/**
	 * Builds the certificate message directly in the transcript buffer, so it is hashed and sent
	 * from the same bytes. The layout is 4 header bytes left for writeRecord, a 24-bit list
	 * length, then a 24-bit length and the encoding for each certificate. Any throwable gives -1.
	 */
	final int sendCertificates()
	{
		SignerBase chain = session.out;
		try
		{
			int listLength = chain.totalLength();
			int start = appendBuffer(null, 0, 7 + listLength);
			int pos = start + 4;
			byte data[] = buffer;
			int index = pos;
			for(int shift = 3; shift-- > 0;)
				data[index++] = (byte)(listLength >>> shift * 8);
			pos += 3;
			int end = pos + listLength;
			while(true)
			{
				int length = chain.encoded.length;
				index = pos;
				for(int shift = 3; shift-- > 0;)
					data[index++] = (byte)(length >>> shift * 8);
				System.arraycopy(chain.encoded, 0, data, pos + 3, length);
				chain = chain.next;
				pos += 3 + length;
				if(pos >= end)
					return writeRecord(11, data, start, listLength + 3, false);
			}
		}
		catch(Throwable throwable)
		{
			return -1;
		}
	}
	
	/**
	 * Runs in two phases. Under this monitor it sends the closing alert (warning close_notify if
	 * connected, fatal with description 0 if still new), moves to STATE_CLOSING and closes the
	 * writer. Then, holding reader and this, it may wait up to 3 seconds at a time for the peer's
	 * close_notify before terminating the reader and shutting down.
	 */
	void closeConnection()
		throws IOException
	{
		boolean graceful = true;
		synchronized(this)
		{
			if(state == STATE_CONNECTED)
			{
				sendAlert(1, 0);
			} else
			if(state == STATE_NEW)
			{
				graceful = false;
				sendAlert(2, 0);
			} else
			if(state == STATE_CLOSED)
			{
				// Closing an already closed connection succeeds quietly and marks closeStatus -1
				// only if it had no status or error.
				if(closeStatus != 0)
					return;
				if(lastError != null)
					return;
				closeStatus = -1;
				return;
			}
			if(state != STATE_CLOSING)
			{
				state = STATE_CLOSING;
				if(!sync)
					notifyAll();
				reader.closing = true;
				writer.close();
			}
		}
		synchronized(reader)
		{
			synchronized(this)
			{
				reader.closing = false;
				boolean draining = false;
				while(true)
				{
					if(draining)
					{
						// wait for the peer's close_notify
						try
						{
							if(!sync)
							{
								wait(3000L);
								draining = false;
								continue;
							}
							socket.setSoTimeout(3000);
							// Sync mode reads records until receiveRecord returns -2, meaning the
							// peer's close_notify arrived; any other result goes into closeStatus
							// and the loop re-checks.
							if((closeStatus = reader.receiveRecord(3000)) != -2)
							{
								draining = false;
								continue;
							}
							closeStatus = 0;
						}
						catch(InterruptedException interruptedexception)
						{ }
					} else
					if(state == STATE_CLOSING && sendCloseNotify && closeStatus == 0)
					{
						draining = true;
						continue;
					}
					reader.terminate();
					if(state != STATE_CLOSED)
						shutdown(graceful);
					// A nonzero closeStatus at this point is reported as an IOException.
					if(closeStatus != 0)
						throw new IOException();
					closeStatus = -1;
					return;
				}
			}
		}
	}
	
	/**
	 * Both stream getters refuse once the state is STATE_CLOSED.
	 */
	synchronized SslOutputStream getOutputStream()
		throws IOException
	{
		if(state == STATE_CLOSED)
			throw new IOException();
		return writer.getSSLOutputStream();
	}
	
	synchronized SslInputStream getInputStream()
		throws IOException
	{
		if(state == STATE_CLOSED)
			throw new IOException();
		return reader.getSSLInputStream();
	}
	
	/**
	 * Raw SSL 2.0-format write; interrupted writes are retried, and other failures are recorded
	 * and give -1.
	 */
	final int writeBytes(byte data[], int offset, int length, boolean flush)
	{
		while(true)
		{
			try
			{
				writer.writeV2(data, offset, length, flush ? 2 : 0);
				return 0;
			}
			catch(InterruptedIOException interruptedioexception) { }
			catch(IOException ioexception)
			{
				if(lastError == null)
					lastError = ioexception;
				return -1;
			}
		}
	}
	
	/**
	 * Sends a 5-byte SSL 2.0 error message with the 16-bit error code in bytes 3 and 4 and bytes 0
	 * to 2 left zero. A fatal level records an SslException with code error / 2 + 40, so error 2
	 * gives 41.
	 */
	final int sendHeader(int level, int error)
	{
		if(level == 2 && !(lastError instanceof SslException))
			lastError = new SslException(1, error / 2 + 40, lastError);
		// SSL 2.0 error message
		byte buf[] = new byte[5];
		buf[3] = (byte)(error >>> 8);
		buf[4] = (byte)error;
		try
		{
			writer.writeV2(buf, 0, 5, 2);
		}
		catch(Exception exception)
		{
			if(lastError == null)
				lastError = exception;
			return -1;
		}
		if(level == 2)
			return -1;
		return 0;
	}

	/**
	 * XORs each character with one of five key values chosen by its position modulo 5; an empty
	 * input returns an empty string.
	 */
	private static String decodeString(String s)
	{
		char ac[] = s.toCharArray();
		int length = ac.length;
		int i = 0;
		while (i < length)
		{
			int key;
			switch(i % 5)
			{
			case 0: // '\0'
				key = 80;
				break;

			case 1: // '\001'
				key = 49;
				break;

			case 2: // '\002'
				key = 98;
				break;

			case 3: // '\003'
				key = 116;
				break;

			default:
				key = 84;
				break;
			}
			ac[i] = (char)(ac[i] ^ key);
			i++;
		}
		return new String(ac);
	}

}
