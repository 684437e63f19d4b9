/*
 * Runs the server side of an SSL/TLS handshake. It parses client handshake messages from a byte
 * array and answers with server messages built in the connection's shared output buffer.
 * handleHandshake dispatches each incoming message by type, but only when the flags value has the
 * bit for that message set, meaning it is the one currently expected. Each process method checks
 * its message, appends it to the buffer through appendBuffer and sets flags to the next expected
 * message. processClientHello negotiates version, session reuse, compression and cipher suite,
 * then sends the server's opening messages; later messages produce the premaster secret and,
 * through deriveKeys, the session keys.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

class HandshakeProcessor extends SslConnection {
    /**
     * Cached temporary RSA key for size 64, created on first use and then shared by every
     * instance; read and written only inside the synchronized getTemporaryRsaKey.
     */
    static BigInteger rsaKey64[];

    /**
     * Cached temporary RSA key for size 128, handled the same way as rsaKey64.
     */
    static BigInteger rsaKey128[];

    static final int DIGEST_SIZE = 32;

    /**
     * Returns the cached key for size 64, or otherwise the one for 128, so any size other than 64
     * gets the 128 key. The method is static and synchronized, so concurrent handshakes generate
     * each key at most once and then all reuse the same array.
     */
    private static synchronized BigInteger[] getTemporaryRsaKey(final int keySize) {
      if (keySize == 64) {
		if (HandshakeProcessor.rsaKey64 == null) {
		  HandshakeProcessor.rsaKey64 = ByteUtil.generateRsaKey(64, true, true);
		}
		return HandshakeProcessor.rsaKey64;
	      }
      if (HandshakeProcessor.rsaKey128 == null) {
        HandshakeProcessor.rsaKey128 = ByteUtil.generateRsaKey(128, true, true);
      }
      return HandshakeProcessor.rsaKey128;
    }

  /**
   * With a new context this acts only when flags is 2; otherwise it returns 0 and changes nothing.
   * It releases the current session through tryAcquire and drops it, so the next hello negotiates
   * afresh, then switches context and sends a hello request. Without a context it only resets
   * state and sets flags to 2.
   */
  synchronized int initialize(final SessionCache newContext) {
    if ((newContext != null) && (this.flags != 2)) {
      return 0;
    }
    this.state = STATE_NEW;
    this.flags = 2;
    if (newContext != null) {
      PooledSession.tryAcquire(this.session, this, false);
      this.session = null;
      this.context = newContext;
      return this.sendHelloRequest();
    }
    return 0;
  }

  /**
   * Only description 41 is tolerated, and only while a certificate is expected (flag 0x4) and the
   * context's allowSession approves this correlator. In that case flags becomes 8, so the
   * handshake moves on to the key exchange. Every other case, including an exception from
   * allowSession (kept in lastError), returns 40.
   */
  int handleWarning(final int level, final int description) {
    try {
      if (description == 41) {
        if (((this.flags & 0x4) != 0)
            && this.context.allowSession(this.correlator)) {
          this.flags = 8;
          return 0;
        }
      }
    } catch (final Exception e) {
      this.lastError = e;
    }
    return 40;
  }

  int handleHandshake(
      final byte[] data,
      final byte messageType,
      final int offset,
      final int length,
      final int mode) {
    // Each flags bit admits one type: 0x2 admits 1, 0x4 admits 11, 0x8 admits 16, 0x20 admits 15
    // and 0x10 admits 20. A message whose bit is clear, or an unknown type, falls through to 10.
    switch (messageType) {
    case 20:
      if ((this.flags & 0x10) != 0) {
        final int handshakeError = this.verifyFinished(data, offset, length);
        if (handshakeError == 0) {
          // After a verified finished message the session is marked in use, the handshake state is
          // reset, and flags returns to 2 so a later hello can renegotiate.
          PooledSession.markInUse(this.session, this);
          this.reset();
          this.flags = 2;
          return 0;
        }
        return handshakeError;
      }
      break;

    case 15:
      if ((this.flags & 0x20) != 0) {
        return this.processCertificateVerify(data, offset, length);
      }
      break;
    case 16:
      if ((this.flags & 0x8) != 0) {
        return this.processClientKeyExchange(data, offset, length);
      }
      break;

    case 11:
      if ((this.flags & 0x4) != 0) {
        return this.processCertificate(data, offset, length);
      }
      break;

    case 1:
      if ((this.flags & 0x2) != 0) {
        return this.processClientHello(data, offset, length, mode);
      }
      break;
    }
    return 10;
  }

  private int processCertificateVerify(
      final byte[] data, final int offset, final int length) {
    final SignerBase signerBase = this.session.in;
    // Skips the 4-byte handshake header. The expected length is the signer's own length for mode
    // 1; otherwise it is the whole body when the first byte is 48, or the body minus a two-byte
    // prefix.
    int position = offset + 4;
    int signatureLength = length - 4;
    if (signatureLength > 2) {
      int expectedLength;
      if (signerBase.mode == 1) {
        expectedLength = signerBase.length;
      } else if (data[position] == 48) {
        expectedLength = signatureLength;
      } else {
        expectedLength = signatureLength - 2;
      }
      // a two-byte length prefix precedes the signature
      if (expectedLength == signatureLength - 2) {
        signatureLength = (data[position] & 255) << 8 | data[position + 1] & 255;
        position += 2;
      }
      // Example: a 130-byte body with a mode 1 signer of length 128 gives 128 == 130 - 2, so the
      // prefix is read and must decode to 128.
      if (signatureLength == expectedLength) {
        // computeMac runs before appendBuffer, so the hash cannot cover this message itself.
        final byte[] hash = this.computeMac(
            null,
            null,
            0,
            signerBase.mode == 1);
        try {
          final int hashLength = hash.length;
          final int verifyFlags;
          // Bit 24 (16777216) is passed for any non-zero signer mode, and in mode 0 only when the
          // signature is exactly 40 bytes.
          if (signerBase.mode != 0) {
            verifyFlags = 16777216;
          } else {
            verifyFlags = signatureLength != 40 ? 0 : 16777216;
          }
          if (signerBase.verify(
              hash,
              0,
              hashLength,
              verifyFlags,
              data,
              position,
              signatureLength)) {
            this.appendBuffer(data, offset, length);
            this.flags = 1;
            this.deriveKeys();
            return 0;
          }
        } catch (final Exception e) {
          this.lastError = e;
        }
        // A matching length that fails to verify or throws yields 51 under protocol version 769
        // and 40 otherwise; a malformed length yields 50 or 47 below.
        return this.protocolVersion == 769 ? 51 : 40;
      }
    }
    return this.protocolVersion == 769 ? 50 : 47;
  }

  private int processCertificate(
      final byte[] data, final int offset, final int length) {
    final int error = this.readCertificateChain(data, offset, length);
    if (error != 0) {
      return error;
    }
    // cipher suite numbers from 98 on share the table with lower ones
    int suiteIndex = this.session.serviceId & 255;
    // Example: a low byte of 98 maps to table index 28, and 100 maps to 30.
    if (suiteIndex >= 98) {
      suiteIndex -= 70;
    }
    // Bits 8 to 11 of the table entry select the key exchange class, and 0x100 is the class
    // decrypted with an RSA key in processClientKeyExchange. For any other class, a client
    // signer's mode must match the server signer's (both 1 or both not), or 40 is returned.
    if ((SslConnection.lookupTable[suiteIndex] & 3840) != 256) {
      if (this.session.in != null) {
        final int ownKeyType
            = this.session.out.mode == 1 ? 1 : 0;
        final int peerKeyType
            = this.session.in.mode == 1 ? 1 : 0;
        if ((ownKeyType ^ peerKeyType) != 0) {
          return 40;
        }
      }
      this.appendBuffer(data, offset, length);
    } else {
      this.appendBuffer(data, offset, length);
    }
    // In either branch the message joins the transcript and the client key exchange is expected
    // next.
    this.flags = 8;
    return 0;
  }

  private int processClientKeyExchange(
      final byte[] data, final int offset, final int length) {
    byte[] premaster = null;
    int position = offset + 4;
    int suiteIndex = this.session.serviceId & 255;
    if (suiteIndex >= 98) {
      suiteIndex -= 70;
    }

    if ((SslConnection.lookupTable[suiteIndex] & 3840) == 256) {
      int keyLength;
      // The key size in bytes comes from the temporary key's modulus in element 0: 512 bits gives
      // (512 + 7) / 8 = 64. Without a temporary key, the signer's length is used.
      if (this.keyParameters != null) {
        keyLength = (this.keyParameters[0].bitLength() + 7) / 8;
      } else {
        keyLength = this.session.out.length;
      }
      int encryptedLength = length - 4;
      // Example: a 130-byte body for a 128-byte key is longer than the key, so its first two bytes
      // are read as the length.
      if (encryptedLength > keyLength) {
        encryptedLength = (data[position] & 255) << 8 | data[position + 1] & 255;
        position += 2;
      }
      // On a length mismatch premaster stays null, and 47 is returned below.
      if (encryptedLength == keyLength) {
        try {
          premaster = this.keyParameters != null
              ? ByteUtil.rsaCrypt(false, 2, this.keyParameters, data,
                  position, keyLength)
              : this.session.out.decrypt(data, position, keyLength);
        } catch (final Exception e) {
          this.lastError = e;
          return 40;
        }
        // an invalid premaster secret is replaced instead of failing here
        if (premaster == null || premaster.length != 48 || premaster[0] != 3) {
          premaster = new byte[48];
          new SecureRandom().nextBytes(premaster);
        }
      }
    } else {
      // Otherwise the body must be a public value with a two-byte length prefix that fills the
      // rest exactly. remaining excludes the 4-byte header and the prefix, so length 134 gives 128
      // and needs prefix 128. The value is read unsigned and combined with keyParameters by
      // dhAgree.
      final int remaining = length - 6;
      if (remaining > 0) {
        final int publicLength
            = (data[position] & 255) << 8 | data[position + 1] & 255;
        if (publicLength == remaining) {
          final byte[] publicValue = new byte[publicLength];
          System.arraycopy(data, position + 2, publicValue, 0, publicLength);
          premaster = ByteUtil.dhAgree(
              this.keyParameters,
              new BigInteger(1, publicValue),
              false);
        }
      }
    }

    // The temporary or DH parameters are cleared on every path that reaches this line, so each set
    // serves a single exchange.
    this.keyParameters = null;
    if (premaster == null) {
      return 47;
    }
    // Derives the 48-byte master secret from the premaster secret plus randoms[0] and randoms[1],
    // and stores it on the session.
    this.session.rawKey = this.prf(
        premaster,
        4,
        this.randoms[0],
        this.randoms[1],
        48,
        0);
    this.appendBuffer(data, offset, length);
    // A client signer means a certificate verify message must come next (flag 0x20) before keys
    // are derived; without one, keys are derived now and flags becomes 1.
    if (this.session.in != null) {
      this.flags = 32;
      return 0;
    }
    this.flags = 1;
    this.deriveKeys();
    return 0;
  }

  private int processClientHello(
      final byte[] data, final int offset, int length, final int mode) {
    int sessionIdOffset = 39;
    int compressionOffset = 0;
    int compressionCount = 0;
    int sessionIdLength;
    int cipherListLength;
    int cipherListOffset;
    int cipherFlags = offset;
    this.appendBuffer(data, offset, length);
    // hello is this.buffer after the append, so fixed offsets such as 38 assume the message starts
    // at buffer index 0.
    final byte[] hello = this.buffer;
    if (mode != 0) {
      // In this layout the 4-byte header is followed by the version at 4-5, the random at 6-37 and
      // the id length at 38, then the id, a two-byte cipher list length, the list, the compression
      // count and the methods.
      if (length < 39) {
        return 47;
      }
      sessionIdLength = hello[38] & 255;
      if (sessionIdLength > 32) {
        return 47;
      }
      // 41 + sessionIdLength covers everything up to and including the two-byte cipher list
      // length.
      if (length < 41 + sessionIdLength) {
        return 47;
      }
      final int cipherLengthOffset = 39 + sessionIdLength;
      cipherListLength = (hello[cipherLengthOffset] & 255) << 8
          | hello[cipherLengthOffset + 1] & 255;
      if (cipherListLength <= 0 || (cipherListLength % 2) != 0) {
        return 47;
      }
      // length now counts the bytes after the compression count byte: 4 + 2 + 32 + 1 + id + 2 +
      // list + 1 = 42 + id + list. Example: id 0, list 4 and length 48 leave 2 bytes.
      length -= 42 + sessionIdLength + cipherListLength;
      if (length <= 0) {
        return 47;
      }
      cipherListOffset = 41 + sessionIdLength;
      compressionCount = hello[cipherListOffset + cipherListLength] & 255;
      if (compressionCount > length) {
        return 47;
      }
      compressionOffset = cipherListOffset + cipherListLength + 1;
      // The first four random bytes are read as unsigned seconds and passed on as milliseconds, so
      // a value of 1 becomes 1000.
      this.context.onTimeout(
          this.correlator,
          (ByteUtil.getInt(hello, 6, 4) & 0xffffffffL) * 1000L);
      this.setRandom(hello, 6, 32);
    } else {
      // older hello format with three-byte cipher specs and a challenge
      if (length < 9) {
        return 47;
      }
      // Bytes 3-4, 5-6 and 7-8 hold the list, session id and challenge lengths, which together
      // with the 9-byte header must equal length exactly; for example 3 + 16 + 16 requires length
      // 44.
      cipherListLength = (hello[3] & 255) << 8 | hello[4] & 255;
      sessionIdLength = (hello[5] & 255) << 8 | hello[6] & 255;
      final int challengeLength = (hello[7] & 255) << 8 | hello[8] & 255;
      cipherFlags = challengeLength;
      if (length != 9 + cipherListLength + sessionIdLength + challengeLength) {
        return 47;
      }
      if ((cipherListLength % 3) != 0) {
        return 47;
      }
      if (sessionIdLength != 0 && sessionIdLength != 16) {
        return 47;
      }
      if (challengeLength < 16) {
        return 47;
      }
      cipherListOffset = 9;
      sessionIdOffset = 9 + cipherListLength;
      // The challenge bytes that follow the session id serve as the client random.
      this.setRandom(hello, sessionIdOffset + sessionIdLength, challengeLength);
    }
    // The version is read at mode + 1, so the mode value also fixes where the version sits; for
    // mode 0 that is hello[1..2].
    final int versionOffset = mode + 1;
    this.clientVersion = (hello[versionOffset] & 255) << 8
        | hello[versionOffset + 1] & 255;
    // A version already fixed by an earlier handshake must be repeated exactly.
    if (this.protocolVersion != 0) {
      if (this.clientVersion != this.protocolVersion) {
        return 40;
      }
    } else {
      if (this.clientVersion < 768) {
        return 47;
      }
      // The highest enabled version is 769 with tls10Enabled, else 768, else 512, else 0. A lower
      // client version is accepted only when ssl3Enabled is set, and is then adopted: with both
      // enabled, a client offering 768 gets 768, while one offering 770 keeps 769.
      final int highestVersion = this.context.tls10Enabled ? 769
          : (this.context.ssl3Enabled ? 768
              : (this.context.ssl2Enabled ? 512 : 0));
      this.protocolVersion = highestVersion;
      if (this.clientVersion < highestVersion) {
        if (!this.context.ssl3Enabled) {
          return 70;
        }
        this.protocolVersion = this.clientVersion;
      }
    }

    int failReason = 0;
    // break handshake skips the rest of the try block and the catch, landing at the failReason
    // check at the end.
    handshake:
    try {
      PooledSession resumed = null;
      int compression = compressionCount == 0 ? 0 : hello[compressionOffset];
      short cipherSuite = 0;
      if (sessionIdLength == 0) {
        if (this.session != null) {
          PooledSession.tryAcquire(this.session, this, false);
          this.session = null;
        }
      } else {
        resumed = PooledSession.findSession(
            this.context.serial,
            this.protocolVersion,
            hello,
            sessionIdOffset,
            sessionIdLength,
            cipherListOffset,
            cipherListLength,
            mode,
            compressionOffset,
            compressionCount);
        // A found session replaces the current one, and the old one is released unless it is the
        // same. The found session's cipher suite is used and compression is forced to 0.
        if (resumed != null) {
          if (this.session != null) {
            if (this.session != resumed) {
              PooledSession.tryAcquire(this.session, this, true);
            }
            this.session = resumed;
          } else {
            this.session = resumed;
          }
          cipherSuite = this.session.serviceId;
          compression = 0;
        }
      }

      if (this.session == null) {
        // only the null compression method is accepted
        final int compressionEnd = compressionCount + compressionOffset;
        // Walks the offered methods from the first until a 0 is found; if the list runs out first,
        // the handshake fails with 21.
        while (compression != 0) {
          compressionOffset++;
          if (compressionOffset >= compressionEnd) {
            failReason = 21;
            break handshake;
          }
          compression = hello[compressionOffset];
        }

        // the first offered cipher suite that is also supported is taken
        final int supportedCount = this.context.cipherSuiteIds.length;
        final int cipherListEnd = cipherListLength + cipherListOffset;
        // In mode 0 each entry is three bytes and only entries whose first byte is 0 are
        // candidates; the ++ plus the += 2 advance three bytes per entry. The client's order
        // decides, since the outer loop walks the client list.
        while (true) {
          boolean candidate = true;
          if (mode == 0) {
            candidate = hello[cipherListOffset++] == 0;
          }
          if (candidate) {
            cipherSuite = (short) ((hello[cipherListOffset] & 255) << 8
                | hello[cipherListOffset + 1] & 255);
            int i = 0;
            for (; i < supportedCount
                   && (cipherSuite != this.context.cipherSuiteIds[i]);)
            {
              ++i;
            }
            if (i < supportedCount) {
              break;
            }
          }
          cipherListOffset += 2;
          if (cipherListOffset >= cipherListEnd) {
            failReason = 20;
            break handshake;
          }
        }

        int suiteIndex = cipherSuite & 255;
        if (suiteIndex >= 98) {
          suiteIndex -= 70;
        }
        cipherFlags = SslConnection.lookupTable[suiteIndex];
        final boolean export = (cipherFlags & 4096) != 0;
        SignerBase signer = null;
        // The upper 16 bits of the table entry hold key types, one per byte, tried from the lowest
        // until lookupNode returns a signer; if every type fails, the handshake fails with 22.
        // When the upper half is zero, no signer is sought and session.out stays null.
        int keyTypes = cipherFlags >>> 16;
        if (keyTypes != 0) {
          do {
            signer = this.context.lookupNode(
                this.correlator,
                null,
                0,
                0,
                (keyTypes & 0x7f) == 1 ? 1 : 0,
                export);
          } while (signer == null && (keyTypes >>>= 8) != 0);
          if (signer == null) {
            failReason = 22;
            break handshake;
          }
        }
        this.session = new PooledSession(
            this.context.serial,
            (byte) compression,
            cipherSuite,
            this.peerAddress,
            this.context.timeouts[1]);
        this.session.version = this.protocolVersion;
        this.session.out = signer;
        // acceptSession can veto the new session, which ends the handshake with 40.
        if (!this.context.acceptSession(this.correlator, this.session)) {
          return 40;
        }
      }

      final int helloError = this.sendServerHello((byte) compression, cipherSuite);
      if (helloError != 0) {
        return helloError;
      }
      // A resumed session skips certificates and key exchange: keys are derived from the stored
      // secret and the finished message is sent at once.
      if (resumed != null) {
        this.deriveKeys();
        this.flags = 1;
        return this.sendFinished(true);
      }
      if (this.session.out != null) {
        final int certificatesError = this.sendCertificates();
        if (certificatesError != 0) {
          return certificatesError;
        }
      }
      // Export bit 4096 selects size 64, otherwise 128.
      final int keySize = (cipherFlags & 4096) != 0 ? 64 : 128;
      // For class 0x100 a temporary RSA key is used when the signer's key is not RSA, or when the
      // suite is export and the signer is longer than 64. Class 0x300 always gets fresh DH
      // parameters.
      if ((cipherFlags & 3840) == 256) {
        if (!this.session.out.isRsa()
            || keySize == 64 && this.session.out.length > 64) {
          this.keyParameters = HandshakeProcessor.getTemporaryRsaKey(keySize);
        }
      } else {
        if ((cipherFlags & 3840) == 768) {
          this.keyParameters = ByteUtil.generateDhKey(null, null, keySize, false);
        }
      }
      if (this.keyParameters != null) {
        final int keyExchangeError = this.sendServerKeyExchange();
        if (keyExchangeError != 0) {
          return keyExchangeError;
        }
      }
      // The client key exchange is expected next (8), or a client certificate (4) when a
      // certificate request is sent.
      this.flags = 8;
      if (this.session.out != null) {
        if (this.context.clientAuthMode != SessionCache.MODE_NONE) {
          final int requestError = this.sendCertificateRequest();
          if (requestError != 0) {
            return requestError;
          }
          this.flags = 4;
        }
      }
      // Ends the server's messages with an empty 4-byte message of type 14, the same one
      // sendServerHelloDone writes.
      return this.writeRecord(
          14,
          this.buffer,
          this.appendBuffer(null, 0, 4),
          0,
          true);
    } catch (final Exception e) {
      this.lastError = e;
    }

    // failReason is set only by the breaks above; on an exception it stays 0 and lastError keeps
    // the exception.
    if (failReason != 0) {
      this.lastError = new KeyStoreError(failReason);
    }
    return 40;
  }

  private int sendServerKeyExchange() {
    int suiteIndex = this.session.serviceId & 255;
    if (suiteIndex >= 98) {
      suiteIndex -= 70;
    }
    final int cipherFlags = SslConnection.lookupTable[suiteIndex];
    final int paramsStart = this.appendBuffer(null, 0, 4) + 4;
    // Writes elements 0 to 2, each as a two-byte length followed by its unsigned bytes; class
    // 0x100 skips element 1.
    for (int i = 0; i < 3; ++i) {
      if (i == 1 && (cipherFlags & 3840) == 256) {
        continue;
      }
      final byte[] value = this.keyParameters[i].toByteArray();
      // toByteArray may add a leading zero sign byte, which is dropped: a 64-byte value with its
      // high bit set comes back as 65 bytes and is sent as 64 with the prefix 0x0040.
      final byte skip = value[0] == 0 ? (byte) 1 : (byte) 0;
      final int valueLength = value.length - skip;
      final byte[] b = this.buffer;
      final int pos = this.appendBuffer(null, 0, 2);
      b[pos] = (byte) (valueLength >>> 8);
      b[pos + 1] = (byte) valueLength;
      this
          .appendBuffer(value, skip, value.length - skip);
    }
    if (this.session.out != null) {
      // The signature covers only the parameter bytes from paramsStart onward, and is appended
      // after them with a two-byte length.
      final byte[] hash = this.hashKeyExchange(
          this.buffer,
          paramsStart,
          this.bufferUsed - paramsStart,
          null,
          0,
          this.session.out.mode == 1);
      try {
        final SignerBase signer = this.session.out;
        final int hashLength = hash.length;
        final int signFlags = this.session.out.mode == 0 ? 0 : 16777216;
        final byte[] signature = signer.generateSignature(
            hash, 0, hashLength, signFlags);
        final int signatureLength = signature.length;
        final byte[] b = this.buffer;
        final int pos = this.appendBuffer(null, 0, signature.length + 2);
        b[pos] = (byte) (signatureLength >>> 8);
        b[pos + 1] = (byte) signatureLength;
        System.arraycopy(signature, 0, this.buffer, pos + 2, signature.length);
      } catch (final Exception e) {
        this.lastError = e;
        return 40;
      }
    }
    // The record starts at the 4-byte header reserved before paramsStart; the length passed counts
    // parameters and signature only.
    return this.writeRecord(
        12,
        this.buffer,
        paramsStart - 4,
        this.bufferUsed - paramsStart,
        false);
  }

  private int sendHelloRequest() {
    // Uses a fresh 4-byte array for an empty message of type 0, so the shared buffer is left
    // untouched.
    return this.writeRecord(0, new byte[4], 0, 0, true);
  }

  private int sendServerHello(
      final byte compression
      , final short cipherSuite) {
    int idLength = 0;
    this.generateRandom();
    if (this.session.token == null) {
      idLength = 0;
    } else {
      idLength = this.session.token.length;
    }
    // The body is 38 + idLength bytes. The code writes the version, the server random copied from
    // randoms[1] after generateRandom, the id length, the session token as id, and the cipher
    // suite. A null token sends a zero-length id.
    final int length = 38 + idLength;
    final int start = this.appendBuffer(
        null,
        0,
        4 + length);
    final int version = this.protocolVersion;
    final byte[] b = this.buffer;
    b[start + 4] = (byte) (version >>> 8);
    b[start + 5] = (byte) version;
    System.arraycopy(this.randoms[1], 0, b, start + 6, 32);
    final int tokenOffset = start + 39;
    b[tokenOffset - 1] = (byte) idLength;
    if ((byte) idLength != 0) {
      System.arraycopy(this.session.token, 0, b, tokenOffset, idLength);
    }
    final int suiteOffset = tokenOffset + idLength;
    b[suiteOffset] = (byte) (cipherSuite >>> 8);
    b[suiteOffset + 1] = (byte) cipherSuite;
    return this.writeRecord(2, b, start,
        length, false);
  }

  private int sendServerHelloDone() {
    return this.writeRecord(14, this.buffer, this.appendBuffer(null, 0, 4),
	    0, true);
  }

  private int sendCertificateRequest() {
    int namesLength = 0;
    // Reserves 9 bytes: a 4-byte header, 3 certificate type bytes and 2 bytes for the names
    // length.
    final int start = appendBuffer(null, 0, 9);

    int suiteIndex = session.serviceId & 255;
    if (suiteIndex >= 98) {
      suiteIndex -= 70;
    }

    if ((SslConnection.lookupTable[suiteIndex] & 3840) == 256) {
      final byte[] b = buffer;
      int pos = start + 4;
      int shift = 3;

      // Writes the top three bytes of 131330 (0x020102), that is 0x02, 0x01, 0x02, filling all
      // three reserved type bytes.
      do {
        shift--;
        b[pos++] = (byte) (131330 >>> shift * 8);
      } while (shift > 0);

    } else {
      // Only two type bytes are written here, 0x01 then 0x01 for mode 1 or 0x02 otherwise, and
      // bufferUsed-- gives back the unused third byte so the names length follows directly.
      final int certTypes = session.out.mode == 1 ? 257 : 258;
      final byte[] b = buffer;
      b[start + 4] = (byte) (certTypes >>> 8);
      b[start + 5] = (byte) certTypes;
      bufferUsed--;
    }

    // Collects names from each listener's encodeTable, skipping any that return null.
    for (int i = 0; i < context.listenerCount; i++) {
      final byte[] name = context.listeners[i].encodeTable();
      if (name != null) {
        namesLength += name.length;
        appendBuffer(name, 0, name.length);
      }
    }

    // With no listener names, each issuer in the signer chain is appended along with the 2 bytes
    // before it, which are then overwritten with the issuer length. The walk stops when next is
    // null or points to the node itself.
    if (namesLength == 0) {
      SignerBase node = session.out;

      do {
        final int pos = bufferUsed;
        appendBuffer(node.encoded, node.issuerOffset - 2, node.issuerLength + 2);
        namesLength += node.issuerLength + 2;
        final int size = node.issuerLength;
        final byte[] b = buffer;
        b[pos] = (byte) (size >>> 8);
        b[pos + 1] = (byte) size;
      } while (node != node.next && (node = node.next) != null);
    }

    final byte[] b = buffer;
    // The names length is two bytes placed directly before the names, found by counting back from
    // bufferUsed.
    final int lengthOffset = bufferUsed - namesLength - 2;
    b[lengthOffset] = (byte) (namesLength >>> 8);
    b[lengthOffset + 1] = (byte) namesLength;

    return writeRecord(13, buffer, start, bufferUsed - start - 4,
	      false);
  }
  
  
  HandshakeProcessor(
      final SslSocket socket,
      final boolean sendCloseNotify,
      final SessionCache context,
      final boolean sync) throws IOException, SslException
  {
    this.open(socket, sendCloseNotify, 1, context, sync);
  }

}
