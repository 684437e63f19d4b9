package com.ibm.sslite;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

class HandshakeProcessor extends SslConnection {
    static BigInteger dhParams64[];

    static BigInteger dhParams128[];

    static final int DIGEST_SIZE = 32;

    private static synchronized BigInteger[] getDhParams(final int serviceprovider) {
      if (serviceprovider == 64) {
		if (HandshakeProcessor.dhParams64 == null) {
		  HandshakeProcessor.dhParams64 = ByteUtil.generateRsaKey(64, true, true);
		}
		return HandshakeProcessor.dhParams64;
	      }
      if (HandshakeProcessor.dhParams128 == null) {
        HandshakeProcessor.dhParams128 = ByteUtil.generateRsaKey(128, true, true);
      }
      return HandshakeProcessor.dhParams128;
    }

  synchronized int initialize(final SessionCache recordprocessor) {
    if ((recordprocessor != null) && (this.flags != 2)) {
      return 0;
    }
    this.state = 0;
    this.flags = 2;
    if (recordprocessor != null) {
      PooledSession.tryAcquire(this.session, this, false);
      this.session = null;
      this.context = recordprocessor;
      return this.sendHelloRequest();
    }
    return 0;
  }

  int processBlock(final int processingError, final int s) {
    try {
      if (s == 41) {
        if (((this.flags & 0x4) != 0)
            && this.context.allowSession(this.correlator)) {
          this.flags = 8;
          return 0;
        }
      }
    } catch (final Exception processingException) {
      this.lastError = processingException;
    }
    return 40;
  }

  int encryptRecord(
      final byte[] data,
      final byte messageType,
      final int offset,
      final int length,
      final int mode) {
    switch (messageType) {
    case 20:
      if ((this.flags & 0x10) != 0) {
        final int handshakeError = this.verifyFinished(data, offset, length);
        if (handshakeError == 0) {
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
        return this.processCertificateRequest(data, offset, length);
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

  private int processCertificateRequest(
      final byte[] data, final int offset, final int length) {
    final SignerBase signerBase = this.session.in;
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
      if (signatureLength == expectedLength) {
        final byte[] buf6 = this.computeMac(
            null,
            null,
            0,
            signerBase.mode == 1);
        try {
          final int hashLength = buf6.length;
          final int verifyFlags;
          if (signerBase.mode != 0) {
            verifyFlags = 16777216;
          } else {
            verifyFlags = signatureLength != 40 ? 0 : 16777216;
          }
          if (signerBase.verify(
              buf6,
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
        } catch (final Exception s5) {
          this.lastError = s5;
        }
        return this.protocolVersion == 769 ? 51 : 40;
      }
    }
    return this.protocolVersion == 769 ? 50 : 47;
  }

  private int processCertificate(
      final byte[] data, final int offset, final int length) {
    final int s2State = this.processRecord(data, offset, length);
    if (s2State != 0) {
      return s2State;
    }
    // cipher suite numbers from 98 on share the table with lower ones
    int suiteIndex = this.session.serviceId & 255;
    if (suiteIndex >= 98) {
      suiteIndex -= 70;
    }
    if ((SslConnection.lookupTable[suiteIndex] & 3840) != 256) {
      if (this.session.in != null) {
        final int s6State
            = this.session.out.mode == 1 ? 1 : 0;
        final int s6State_169
            = this.session.in.mode == 1 ? 1 : 0;
        if ((s6State ^ s6State_169) != 0) {
          return 40;
        }
      }
      this.appendBuffer(data, offset, length);
    } else {
      this.appendBuffer(data, offset, length);
    }
    this.flags = 8;
    return 0;
  }

  private int processClientKeyExchange(
      final byte[] data, final int offset, final int length) {
    byte[] buf4_10 = null;
    int position = offset + 4;
    int suiteIndex = this.session.serviceId & 255;
    if (suiteIndex >= 98) {
      suiteIndex -= 70;
    }

    if ((SslConnection.lookupTable[suiteIndex] & 3840) == 256) {
      int buf4_12;
      if (this.keyParameters != null) {
        buf4_12 = (this.keyParameters[0].bitLength() + 7) / 8;
      } else {
        buf4_12 = this.session.out.length;
      }
      int s5State = length - 4;
      if (s5State > buf4_12) {
        s5State = (data[position] & 255) << 8 | data[position + 1] & 255;
        position += 2;
      }
      if (s5State == buf4_12) {
        try {
          buf4_10 = this.keyParameters != null
              ? ByteUtil.rsaCrypt(false, 2, this.keyParameters, data,
                  position, buf4_12)
              : this.session.out.decrypt(data, position, buf4_12);
        } catch (final Exception s6) {
          this.lastError = s6;
          return 40;
        }
        // an invalid premaster secret is replaced instead of failing here
        if (buf4_10 == null || buf4_10.length != 48 || buf4_10[0] != 3) {
          buf4_10 = new byte[48];
          new SecureRandom().nextBytes(buf4_10);
        }
      }
    } else {
      final int remaining = length - 6;
      if (remaining > 0) {
        final int publicLength
            = (data[position] & 255) << 8 | data[position + 1] & 255;
        if (publicLength == remaining) {
          final byte[] publicValue = new byte[publicLength];
          System.arraycopy(data, position + 2, publicValue, 0, publicLength);
          buf4_10 = ByteUtil.dhAgree(
              this.keyParameters,
              new BigInteger(1, publicValue),
              false);
        }
      }
    }

    this.keyParameters = null;
    if (buf4_10 == null) {
      return 47;
    }
    this.session.rawKey = this.prf(
        buf4_10,
        4,
        this.randoms[0],
        this.randoms[1],
        48,
        0);
    this.appendBuffer(data, offset, length);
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
    final byte[] s9 = this.buffer;
    if (mode != 0) {
      if (length < 39) {
        return 47;
      }
      sessionIdLength = s9[38] & 255;
      if (sessionIdLength > 32) {
        return 47;
      }
      if (length < 41 + sessionIdLength) {
        return 47;
      }
      final int cipherLengthOffset = 39 + sessionIdLength;
      cipherListLength = (s9[cipherLengthOffset] & 255) << 8
          | s9[cipherLengthOffset + 1] & 255;
      if (cipherListLength <= 0 || (cipherListLength % 2) != 0) {
        return 47;
      }
      length -= 42 + sessionIdLength + cipherListLength;
      if (length <= 0) {
        return 47;
      }
      cipherListOffset = 41 + sessionIdLength;
      compressionCount = s9[cipherListOffset + cipherListLength] & 255;
      if (compressionCount > length) {
        return 47;
      }
      compressionOffset = cipherListOffset + cipherListLength + 1;
      this.context.onTimeout(
          this.correlator,
          (ByteUtil.getInt(s9, 6, 4) & 0xffffffffL) * 1000L);
      this.setRandom(s9, 6, 32);
    } else {
      // older hello format with three-byte cipher specs and a challenge
      if (length < 9) {
        return 47;
      }
      cipherListLength = (s9[3] & 255) << 8 | s9[4] & 255;
      sessionIdLength = (s9[5] & 255) << 8 | s9[6] & 255;
      final int challengeLength = (s9[7] & 255) << 8 | s9[8] & 255;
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
      this.setRandom(s9, sessionIdOffset + sessionIdLength, challengeLength);
    }
    final int versionOffset = mode + 1;
    this.clientVersion = (s9[versionOffset] & 255) << 8
        | s9[versionOffset + 1] & 255;
    if (this.protocolVersion != 0) {
      if (this.clientVersion != this.protocolVersion) {
        return 40;
      }
    } else {
      if (this.clientVersion < 768) {
        return 47;
      }
      final int s9_38 = this.context.tls10Enabled ? 769
          : (this.context.ssl3Enabled ? 768
              : (this.context.ssl2Enabled ? 512 : 0));
      this.protocolVersion = s9_38;
      if (this.clientVersion < s9_38) {
        if (!this.context.ssl3Enabled) {
          return 70;
        }
        this.protocolVersion = this.clientVersion;
      }
    }

    int lookupCipher = 0;
    handshake:
    try {
      PooledSession resumed = null;
      int compression = compressionCount == 0 ? 0 : s9[compressionOffset];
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
            s9,
            sessionIdOffset,
            sessionIdLength,
            cipherListOffset,
            cipherListLength,
            mode,
            compressionOffset,
            compressionCount);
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
        while (compression != 0) {
          compressionOffset++;
          if (compressionOffset >= compressionEnd) {
            lookupCipher = 21;
            break handshake;
          }
          compression = s9[compressionOffset];
        }

        // the first offered cipher suite that is also supported is taken
        final int supportedCount = this.context.cipherSuiteIds.length;
        final int cipherListEnd = cipherListLength + cipherListOffset;
        while (true) {
          boolean candidate = true;
          if (mode == 0) {
            candidate = s9[cipherListOffset++] == 0;
          }
          if (candidate) {
            cipherSuite = (short) ((s9[cipherListOffset] & 255) << 8
                | s9[cipherListOffset + 1] & 255);
            int buf4_206 = 0;
            for (; buf4_206 < supportedCount
                   && (cipherSuite != this.context.cipherSuiteIds[buf4_206]);)
            {
              ++buf4_206;
            }
            if (buf4_206 < supportedCount) {
              break;
            }
          }
          cipherListOffset += 2;
          if (cipherListOffset >= cipherListEnd) {
            lookupCipher = 20;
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
            lookupCipher = 22;
            break handshake;
          }
        }
        this.session = new PooledSession(
            this.context.serial,
            (byte) compression,
            cipherSuite,
            this.peerAddress,
            this.context.timeouts[1]);
        this.session.kind = this.protocolVersion;
        this.session.out = signer;
        if (!this.context.acceptSession(this.correlator, this.session)) {
          return 40;
        }
      }

      final int buf4_232 = this.sendClientKeyExchange((byte) compression, cipherSuite);
      if (buf4_232 != 0) {
        return buf4_232;
      }
      if (resumed != null) {
        this.deriveKeys();
        this.flags = 1;
        return this.sendFinished(true);
      }
      if (this.session.out != null) {
        final int buf4_270 = this.sendCertificates();
        if (buf4_270 != 0) {
          return buf4_270;
        }
      }
      final int keySize = (cipherFlags & 4096) != 0 ? 64 : 128;
      if ((cipherFlags & 3840) == 256) {
        if (!this.session.out.isRsa()
            || keySize == 64 && this.session.out.length > 64) {
          this.keyParameters = HandshakeProcessor.getDhParams(keySize);
        }
      } else {
        if ((cipherFlags & 3840) == 768) {
          this.keyParameters = ByteUtil.generateDhKey(null, null, keySize, false);
        }
      }
      if (this.keyParameters != null) {
        final int buf4_335 = this.sendCertificate();
        if (buf4_335 != 0) {
          return buf4_335;
        }
      }
      this.flags = 8;
      if (this.session.out != null) {
        if (this.context.clientAuthMode != SessionCache.MODE_NONE) {
          final int buf4_337 = this.sendCertificateRequest();
          if (buf4_337 != 0) {
            return buf4_337;
          }
          this.flags = 4;
        }
      }
      return this.writeRecord(
          14,
          this.buffer,
          this.appendBuffer(null, 0, 4),
          0,
          true);
    } catch (final Exception buf4_431) {
      this.lastError = buf4_431;
    }

    if (lookupCipher != 0) {
      this.lastError = new KeyStoreError(lookupCipher);
    }
    return 40;
  }

  private int sendCertificate() {
    int suiteIndex = this.session.serviceId & 255;
    if (suiteIndex >= 98) {
      suiteIndex -= 70;
    }
    final int s5IndexA = SslConnection.lookupTable[suiteIndex];
    final int s9BlockEnd = this.appendBuffer(null, 0, 4) + 4;
    for (int s9 = 0; s9 < 3; ++s9) {
      if (s9 == 1 && (s5IndexA & 3840) == 256) {
        continue;
      }
      final byte[] s7 = this.keyParameters[s9].toByteArray();
      final byte skip = s7[0] == 0 ? (byte) 1 : (byte) 0;
      final int s8SigLen = s7.length - skip;
      final byte[] s10 = this.buffer;
      final int s21 = this.appendBuffer(null, 0, 2);
      s10[s21] = (byte) (s8SigLen >>> 8);
      s10[s21 + 1] = (byte) s8SigLen;
      this
          .appendBuffer(s7, skip, s7.length - skip);
    }
    if (this.session.out != null) {
      final byte[] s21SigMode = this.macRecord(
          this.buffer,
          s9BlockEnd,
          this.bufferUsed - s9BlockEnd,
          null,
          0,
          this.session.out.mode == 1);
      try {
        final SignerBase signer = this.session.out;
        final int hashLength = s21SigMode.length;
        final int signFlags = this.session.out.mode == 0 ? 0 : 16777216;
        final byte[] signature = signer.generateSignature(
            s21SigMode, 0, hashLength, signFlags);
        final int s21SigLen = signature.length;
        final byte[] s22 = this.buffer;
        final int s21 = this.appendBuffer(null, 0, signature.length + 2);
        s22[s21] = (byte) (s21SigLen >>> 8);
        s22[s21 + 1] = (byte) s21SigLen;
        System.arraycopy(signature, 0, this.buffer, s21 + 2, signature.length);
      } catch (final Exception e) {
        this.lastError = e;
        return 40;
      }
    }
    return this.writeRecord(
        12,
        this.buffer,
        s9BlockEnd - 4,
        this.bufferUsed - s9BlockEnd,
        false);
  }

  private int sendHelloRequest() {
    return this.writeRecord(0, new byte[4], 0, 0, true);
  }

  private int sendClientKeyExchange(
      final byte clientkeyxchangeContentType
      , final short clientkeyexchangeServiceID) {
    int s5 = 0;
    this.generateRandom();
    if (this.session.token == null) {
      s5 = 0;
    } else {
      s5 = this.session.token.length;
    }
    final int s5_13 = s5;
    final int clientKeyExchangeArrayLength = 38 + s5_13;
    final int serviceProvider = this.appendBuffer(
        null,
        0,
        4 + clientKeyExchangeArrayLength);
    final int version = this.protocolVersion;
    final byte[] clientKeyExchangeHeaderArray = this.buffer;
    clientKeyExchangeHeaderArray[serviceProvider + 4] = (byte) (version >>> 8);
    clientKeyExchangeHeaderArray[serviceProvider + 5] = (byte) version;
    System.arraycopy(this.randoms[1], 0, clientKeyExchangeHeaderArray, serviceProvider + 6, 32);
    final int tokenOffset = serviceProvider + 39;
    clientKeyExchangeHeaderArray[tokenOffset - 1] = (byte) s5_13;
    if ((byte) s5_13 != 0) {
      System.arraycopy(this.session.token, 0, clientKeyExchangeHeaderArray, tokenOffset, s5_13);
    }
    final int suiteOffset = tokenOffset + s5_13;
    clientKeyExchangeHeaderArray[suiteOffset] = (byte) (clientkeyexchangeServiceID >>> 8);
    clientKeyExchangeHeaderArray[suiteOffset + 1] = (byte) clientkeyexchangeServiceID;
    return this.writeRecord(2, clientKeyExchangeHeaderArray, serviceProvider,
        clientKeyExchangeArrayLength, false);
  }

  private int sendHello() {
    return this.writeRecord(14, this.buffer, this.appendBuffer(null, 0, 4),
	    0, true);
  }

  private int sendCertificateRequest() {
    int s8 = 0;
    final int keyArrayPtr = appendBuffer(null, 0, 9);

    int serviceId = session.serviceId & 255;
    if (serviceId >= 98) {
      serviceId -= 70;
    }

    if ((SslConnection.lookupTable[serviceId] & 3840) == 256) {
      final byte[] keyLen = buffer;
      int keyArrayOffset = keyArrayPtr + 4;
      int s9_9 = 3;

      do {
        s9_9--;
        keyLen[keyArrayOffset++] = (byte) (131330 >>> s9_9 * 8);
      } while (s9_9 > 0);

    } else {
      final int keyArr = session.out.mode == 1 ? 257 : 258;
      final byte[] keyLen = buffer;
      keyLen[keyArrayPtr + 4] = (byte) (keyArr >>> 8);
      keyLen[keyArrayPtr + 5] = (byte) keyArr;
      bufferUsed--;
    }

    for (int keyArrayOffset = 0; keyArrayOffset < context.listenerCount; keyArrayOffset++) {
      final byte[] name = context.listeners[keyArrayOffset].encodeTable();
      if (name != null) {
        s8 += name.length;
        appendBuffer(name, 0, name.length);
      }
    }

    if (s8 == 0) {
      SignerBase keyArr = session.out;

      do {
        final int keyArrayOffset = bufferUsed;
        appendBuffer(keyArr.encoded, keyArr.dataOffset - 2, keyArr.dataLength + 2);
        s8 += keyArr.dataLength + 2;
        final int size = keyArr.dataLength;
        final byte[] keyLen = buffer;
        keyLen[keyArrayOffset] = (byte) (size >>> 8);
        keyLen[keyArrayOffset + 1] = (byte) size;
      } while (keyArr != keyArr.next && (keyArr = keyArr.next) != null);
    }

    final byte[] keyLen = buffer;
    final int lengthOffset = bufferUsed - s8 - 2;
    keyLen[lengthOffset] = (byte) (s8 >>> 8);
    keyLen[lengthOffset + 1] = (byte) s8;

    return writeRecord(13, buffer, keyArrayPtr, bufferUsed - keyArrayPtr - 4,
	      false);
  }
  
  
  HandshakeProcessor(
      final SslSocket sslConnection,
      final boolean userSettings,
      final SessionCache sessionCache,
      final boolean keyDeriver) throws IOException, SslException
  {
    this.open(sslConnection, userSettings, 1, sessionCache, keyDeriver);
  }

}
