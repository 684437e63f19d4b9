/*
 * Exposes a native certificate and key store as an ObjectStore whose nodes are CertSigner entries.
 * refreshEntries rebuilds the inherited nodes and nodeCount from five native certificate stores
 * and one key-pair list: parseEntries decodes each length-prefixed buffer, key pairs are merged
 * into certificates with the same modulus, and flag bits record which stores hold each entry.
 * Renaming, deleting and changing flags turn those bits back into per-store native calls through
 * applyEntryFlags and setNodeFlags. resolveChild brings entries from another store in by linking,
 * storing or importing them, and the rest of the class signs, generates keys and draws random
 * bytes through the native bridge under the store's name.
 */
package com.ibm.sslite;

import java.math.BigInteger;

public class NativeKeyStore extends ObjectStore {
    static final int DEFAULT_FLAG = 1;
    
    /**
     * Container name passed to the native key import, key generation and random-byte calls, and
     * recorded as the alias of keys made here.
     */
    String storeName;
    
    // Reads max length-prefixed chunks into chunks[0..max-1] and returns the position after them.
    private static int readChunks(byte[] data, int pos, byte[][] chunks, int max) {
        int i = 0;
        do {
            int len = ByteUtil.readInt(data, pos);
            if (len != 0) {
                byte[] val = new byte[len];
                System.arraycopy(data, pos + 4, val, 0, len);
                chunks[i] = val;
            } else {
                chunks[i] = null;
            }
            pos += len + 4;
            i = i + 1;
        } while (i < max);
        return pos;
    }
    
    /**
     * The native call returns two length-prefixed chunks, which become the entry's two handles
     * (certificates[0] and [1], later passed back to rename, delete and setFlags). A missing
     * native layer and any thrown error both surface as KeyStoreError(1).
     */
    private static byte[][] storeCertificate(byte[] chainData, String alias, String storeLabel, int slot, String label, int store) throws KeyStoreError {
        if (!NativeBridge.nativeUnavailable) {
            try {
                byte[][] certs = new byte[2][];
                readChunks(NativeBridge.addCertToStore(chainData, alias, storeLabel, slot, label, store), 0, certs, 2);
                return certs;
            } catch (Throwable t) {
                // fall through
            }
        }
        throw new KeyStoreError(1);
    }
    
    /**
     * The buffer starts with a 4-byte record count. With existing null, each record is a
     * certificate and st, if nonzero, overrides its flags. Otherwise each record is a key pair
     * merged into the existing entry with the same modulus, and its slot in the result stays null,
     * so callers must skip nulls.
     */
    private CertSigner[] parseEntries(byte[] data, CertSigner[] existing, int st) {
        CertSigner[] result = new CertSigner[ByteUtil.readInt(data, 0)];
        int pos = 4;
        byte[][] refs = new byte[1][];
        for (int i = 0; i < result.length; i++) {
            if (existing == null) {
                // Certificate record: encoded certificate, two handles, name, key location, flags
                byte[][] tmp = new byte[2][];
                // tmp is reused: the first read takes the encoded certificate, which is kept in
                // certData, and the second overwrites both slots with the two handles handed to
                // CertSigner.
                pos = readChunks(data, pos, tmp, 1);
                byte[] certData = tmp[0];
                pos = readChunks(data, pos, tmp, 2);
                int nameLen = ByteUtil.readInt(data, pos);
                String name = null;
                if (nameLen != 0) {
                    name = new String(data, pos + 4, nameLen);
                }
                result[i] = new CertSigner(this, certData, name, tmp);
                pos += nameLen + 4;
                int aliasLen = ByteUtil.readInt(data, pos);
                // A zero alias length means no key location, and the 12 bytes skipped are that
                // length field plus two more 4-byte fields. Entries with a location get kind 2.
                if (aliasLen == 0) {
                    pos += 12;
                } else {
                    result[i].alias = new String(data, pos + 4, aliasLen);
                    pos += aliasLen + 4;
                    int labelLen = ByteUtil.readInt(data, pos);
                    result[i].storeLabel = new String(data, pos + 4, labelLen);
                    pos += labelLen + 4;
                    result[i].slot = ByteUtil.readInt(data, pos);
                    pos += 4;
                    result[i].kind = 2;
                }
                pos = readChunks(data, pos, refs, 1);
                // Flags come from the caller's st when it is nonzero. With st 0 they come from the
                // record's trailing chunk, which needs at least 4 bytes, or they are left unset.
                if (st != 0) {
                    result[i].flags = st;
                } else {
                    byte[] applyState = refs[0];
                    if (applyState != null && applyState.length >= 4) {
                        result[i].flags = ByteUtil.getInt(applyState, 0, 4);
                    }
                }
                continue;
            }
            // Key pair record: provider name, container name, modulus, provider type, exponent
            int subLen = ByteUtil.readInt(data, pos);
            String subName = new String(data, pos + 4, subLen);
            pos += subLen + 4;
            int labelLen = ByteUtil.readInt(data, pos);
            String subLabel = new String(data, pos + 4, labelLen);
            pos += labelLen + 4;
            BigInteger[] certNums = new BigInteger[2];
            // The modulus is read as unsigned bytes, so a leading high bit does not make it
            // negative, and it is the value compared against existing entries' publicKey[0].
            byte[] mod = new byte[ByteUtil.readInt(data, pos)];
            System.arraycopy(data, pos + 4, mod, 0, mod.length);
            certNums[0] = new BigInteger(1, mod);
            pos += mod.length + 4;
            int depth = ByteUtil.readInt(data, pos);
            certNums[1] = BigInteger.valueOf(ByteUtil.readInt(data, pos + 4));
            pos += 8;
            CertSigner match = null;
            for (int k = 0; k < existing.length; k++) {
                CertSigner candidate = existing[k];
                if (candidate != null && candidate.publicKey[0].equals(certNums[0])) {
                    match = candidate;
                    break;
                }
            }
            // No certificate shares this modulus, so the key stands alone. A match that already
            // has a key location (kind 2) is left untouched.
            if (match == null) {
                result[i] = new CertSigner(this, certNums, subLabel, subName, subLabel, depth);
                result[i].flags = st;
            } else if (match.kind != 2) {
                match.alias = subName;
                match.storeLabel = subLabel;
                match.slot = depth;
                match.kind = 2;
            }
        }
        return result;
    }
    
    /**
     * opCode 0 renames the entry in each store its flag bits name, opCode 1 deletes it there and
     * drops the node, and opCode 2 deletes it there but keeps the node. Any native failure becomes
     * KeyStoreError(1) before the inherited node list is touched.
     */
    private synchronized void applyEntryFlags(SignerBase sb, String alias, int flags, int opCode) throws KeyStoreError {
        if (sb == null || sb.store != this) {
            throw new KeyStoreError(1);
        }
        CertSigner cs = (CertSigner) sb;
        byte[] certData = null;
        byte[] label = null;
        if (cs.certificates != null) {
            certData = cs.certificates[0];
            label = cs.certificates[1];
        }
        try {
            // Flags outside 0x1d, or no flags at all, are kept in store 5
            if (flags == 0 || (flags & ~0x1d) != 0) {
                if (opCode == 0) {
                    NativeBridge.setFriendlyName(alias, certData, label, 5);
                } else {
                    NativeBridge.deleteCertFromStore(certData, label, 5);
                }
            }
            if ((flags & 12) != 0) {
                if (opCode == 0) {
                    // A bit-8 entry cannot be renamed. Deleting with bit 4 or 8 set removes the
                    // key pair, and only bit 4 also removes the certificate from store 1.
                    if ((flags & 8) != 0) {
                        throw new KeyStoreError(1);
                    }
                    NativeBridge.setFriendlyName(alias, certData, label, 1);
                } else {
                    NativeBridge.deleteKeyPair(cs.alias, cs.storeLabel);
                    if ((flags & 4) != 0) {
                        NativeBridge.deleteCertFromStore(certData, label, 1);
                    }
                }
            }
            if ((flags & 1) != 0) {
                // Whether the entry matches its own next link picks store 2 or store 3, both here
                // and when setNodeFlags adds to them.
                int protectLevel = sb.matches(sb.next) ? 2 : 3;
                if (opCode == 0) {
                    NativeBridge.setFriendlyName(alias, certData, label, protectLevel);
                } else {
                    NativeBridge.deleteCertFromStore(certData, label, protectLevel);
                }
            }
            if ((flags & 16) != 0) {
                if (opCode == 0) {
                    NativeBridge.setFriendlyName(alias, certData, label, 4);
                } else {
                    NativeBridge.deleteCertFromStore(certData, label, 4);
                }
            }
        } catch (Throwable t) {
            throw new KeyStoreError(1);
        }
        if (opCode == 0) {
            super.setNodeName(sb, alias);
            return;
        }
        if (opCode == 1) {
            super.removeNode(sb);
        }
    }
    
    /**
     * Takes an entry from a different store in mode 1. safe mode only returns an existing
     * key-linked match or links a certificate to a stored key; otherwise it also stores
     * certificates and imports private keys. Nodes are searched from last to first.
     */
    synchronized SignerBase resolveChild(SignerBase sb, String alias, boolean safe) throws KeyStoreError {
        if (sb == null || sb.store == this || sb.mode != 1) {
            throw new KeyStoreError(1);
        }
        // Only plain certificates (kind 0) pass in safe mode, and CertSigner inputs must also be
        // kind 0.
        if (sb.kind != 0 && (sb instanceof CertSigner || safe)) {
            throw new KeyStoreError(1);
        }
        for (int idx = this.nodeCount - 1; idx >= 0; idx--) {
            if (sb.matches(nodes[idx])) {
                // In safe mode a match without a key location (kind other than 2) yields null
                // rather than the match.
                if (!safe) {
                    return nodes[idx];
                }
                if (nodes[idx].kind != 2) {
                    return null;
                }
                return nodes[idx];
            }
        }
        if (sb.kind == 0) {
            // A certificate without a key replaces a stored key pair with the same modulus
            for (int idx2 = this.nodeCount - 1; idx2 >= 0; idx2--) {
                CertSigner cs = (CertSigner) nodes[idx2];
                if (cs.kind != 5) {
                    continue;
                }
                if (sb.publicKey[0].equals(cs.publicKey[0])) {
                    if (alias == null) {
                        alias = cs.label;
                    }
                    // The certificate is stored with the key's location, replaces the key node in
                    // place, and the old node is detached by clearing its store. A null alias
                    // takes the key's label.
                    CertSigner replacement = new CertSigner(this, sb.encoded, alias, storeCertificate(sb.encoded, cs.alias, cs.storeLabel, cs.slot, alias, 1));
                    nodes[idx2] = replacement;
                    replacement.alias = cs.alias;
                    replacement.storeLabel = cs.storeLabel;
                    replacement.slot = cs.slot;
                    replacement.kind = 2;
                    replacement.flags = 4;
                    linkNode(replacement);
                    cs.store = null;
                    return replacement;
                }
            }
        }
        if (safe) {
            return null;
        }
        if (sb.kind == 0) {
            // A certificate with no matching key goes into store 5 with no key location.
            return addNode(new CertSigner(this, sb.encoded, alias, storeCertificate(sb.encoded, null, null, 0, alias, 5)));
        }
        // The key name is xorDecode's output followed by the current time in milliseconds in base
        // 36.
        String keyName = new StringBuffer(xorDecode("")).append(Long.toString(System.currentTimeMillis(), 36)).toString();
        try {
            // privateKey[0] supplies both its bytes and the bit length, and privateKey[2] is
            // passed as an int.
            NativeBridge.importKeyPair(this.storeName, keyName, 1, sb.privateKey[0].toByteArray(), sb.privateKey[0].bitLength(), (int) sb.privateKey[2].longValue(), sb.privateKey[1].toByteArray(), sb.privateKey[3].toByteArray(), sb.privateKey[4].toByteArray(), sb.privateKey[5].toByteArray(), sb.privateKey[6].toByteArray(), sb.privateKey[7].toByteArray());
        } catch (Exception ex) {
            throw new KeyStoreError(1);
        }
        // A key-only input (kind 5) becomes a node holding just the modulus and privateKey[2]. Any
        // other kind also stores its certificate linked to the imported key.
        if (sb.kind == 5) {
            BigInteger[] bigInts = new BigInteger[2];
            bigInts[0] = sb.privateKey[0];
            bigInts[1] = sb.privateKey[2];
            return addNode(new CertSigner(this, bigInts, alias, this.storeName, keyName, 1));
        }
        CertSigner imported = new CertSigner(this, sb.encoded, alias, storeCertificate(sb.encoded, this.storeName, keyName, 1, alias, 1));
        imported.alias = this.storeName;
        imported.storeLabel = keyName;
        imported.slot = 1;
        imported.kind = 2;
        imported.flags = 4;
        return addNode(imported);
    }
    
    /**
     * Copies exactly len bytes from offset so the native layer sees only that slice. Being static
     * synchronized, it serializes signing across all instances.
     */
    static synchronized byte[] signData(byte[] dataBytes, int offset, int len, CertSigner cs, int hashAlg) throws Exception {
        byte[] chunk = new byte[len];
        System.arraycopy(dataBytes, offset, chunk, 0, len);
        return NativeBridge.sign(cs.alias, cs.storeLabel, cs.slot, chunk, len, hashAlg);
    }
    
    /**
     * Fails immediately when the native layer is unavailable, so every instance has it present at
     * construction.
     */
    public NativeKeyStore(String name) throws KeyStoreError {
        if (NativeBridge.nativeUnavailable) {
            throw new KeyStoreError(1);
        }
        this.storeName = name;
    }
    
    public String getStoreName() {
        return this.storeName;
    }
    
    public void setStoreName(String name) {
        this.storeName = name;
    }
    
    /**
     * Layout is a 4-byte count, then length-prefixed names. offset points at the text and offset -
     * 4 at its length: with the count at 0, the first length sits at 4 and its text at 8, and a
     * 3-byte name moves offset to 15, whose length is at 11.
     */
    public static String[] listProviders() throws KeyStoreError {
        if (!NativeBridge.nativeUnavailable) {
            try {
                byte[] providerData = NativeBridge.queryProviders();
                String[] names = new String[ByteUtil.readInt(providerData, 0)];
                int offset = 8;
                for (int i = 0; i < names.length; i++) {
                    int len = ByteUtil.readInt(providerData, offset - 4);
                    names[i] = new String(providerData, offset, len);
                    offset += len + 4;
                }
                return names;
            } catch (Throwable t) {
                // fall through
            }
        }
        throw new KeyStoreError(1);
    }
    
    public synchronized void refreshEntries() throws KeyStoreError {
        // Index 0 holds the key-pair list and indexes 1 to 5 the certificate stores. All queries
        // finish before any parsing, so a failure leaves the node list empty.
        byte[][] rawData = new byte[6][];
        this.nodeCount = 0;
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = null;
        }
        try {
            for (int j = 1; j <= 5; j++) {
                rawData[j] = NativeBridge.queryCerts(j);
            }
            rawData[0] = NativeBridge.queryKeyPairs();
        } catch (Throwable t) {
            throw new KeyStoreError(1);
        }
        CertSigner[] trusted = parseEntries(rawData[1], null, 4);
        // The key-pair parse must run before the store-1 loop, because it marks matched store-1
        // entries as kind 2 and only those are added there.
        CertSigner[] personal = parseEntries(rawData[0], trusted, 8);
        for (int k1 = 0; k1 < trusted.length; k1++) {
            if (trusted[k1] != null && trusted[k1].kind == 2) {
                addNode(trusted[k1]);
            }
        }
        for (int k2 = 0; k2 < personal.length; k2++) {
            if (personal[k2] == null) {
                continue;
            }
            boolean known = false;
            for (int k3 = this.nodeCount - 1; k3 >= 0; k3--) {
                if (personal[k2].matches(nodes[k3])) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                addNode(personal[k2]);
            }
        }
        // Stores 2 and 3 imply flag 1 and store 4 implies flag 16. Store 5 passes 0, so flags come
        // from each record.
        for (int k = 2; k <= 5; k++) {
            int sel;
            if (k < 4) {
                sel = 1;
            } else {
                sel = k == 4 ? 16 : 0;
            }
            CertSigner[] certs = parseEntries(rawData[k], null, sel);
            for (int m = 0; m < certs.length; m++) {
                CertSigner entry = certs[m];
                for (int n = this.nodeCount - 1; n >= 0; n--) {
                    if (entry.matches(nodes[n])) {
                        entry = (CertSigner) nodes[n];
                        break;
                    }
                }
                // A certificate already present from an earlier store is not added again; its
                // flags are ORed into the existing node.
                if (entry == certs[m]) {
                    addNode(entry);
                } else {
                    entry.flags = entry.flags | certs[m].flags;
                }
            }
        }
    }
    
    public void removeNode(SignerBase sb) throws KeyStoreError {
        applyEntryFlags(sb, null, sb.flags, 1);
    }
    
    public synchronized void setNodeName(SignerBase sb, String alias) throws KeyStoreError {
        applyEntryFlags(sb, alias, sb.flags, 0);
    }
    
    public void setNodeFlags(SignerBase sb, int newFlags) throws KeyStoreError {
        if (sb == null || sb.store != this) {
            throw new KeyStoreError(1);
        }
        if (sb.flags == newFlags) {
            return;
        }
        // removed holds bits set before but not after, added holds bits set after but not before.
        // From 5 to 20 the xor is 17, so removed is 1 and added is 16. Old flags of 0 still
        // trigger applyEntryFlags, which then deletes from store 5.
        int removed = sb.flags & (sb.flags ^ newFlags);
        if (removed != 0 || sb.flags == 0) {
            applyEntryFlags(sb, null, removed, 2);
        }
        try {
            // Bits outside 0x1d, or no flags at all, put the entry into store 5.
            int extra = newFlags & ~0x1d;
            if (extra != 0 || newFlags == 0) {
                NativeBridge.addCertToStore(sb.encoded, null, null, 0, sb.label, 5);
                if (extra != 0) {
                    // Unknown flag bits are stored big-endian with the entry
                    byte[] flagBytes = new byte[4];
                    // For example, extra 0x100 becomes the bytes 00 00 01 00.
                    for (int k = 0; k < 4; k++) {
                        flagBytes[k] = (byte) (extra >>> (3 - k) * 8);
                    }
                    NativeBridge.setFlags(flagBytes, ((CertSigner) sb).certificates[0], ((CertSigner) sb).certificates[1], 5);
                }
            }
            int added = newFlags & (sb.flags ^ newFlags);
            if ((added & 4) != 0) {
                NativeBridge.addCertToStore(sb.encoded, null, null, 0, sb.label, 1);
            }
            if ((added & 1) != 0) {
                NativeBridge.addCertToStore(sb.encoded, null, null, 0, sb.label, sb.matches(sb.next) ? 2 : 3);
            }
            if ((added & 16) != 0) {
                NativeBridge.addCertToStore(sb.encoded, null, null, 0, sb.label, 4);
            }
            // flags are updated only after every native call succeeds, so a failure leaves them as
            // they were even though some native changes may already have been made.
            sb.flags = newFlags;
            return;
        } catch (Throwable t) {
            throw new KeyStoreError(1);
        }
    }
    
    /**
     * Only the non-b lookup is supported here.
     */
    public SignerBase findMatching(Criteria criteria, boolean b) throws KeyStoreError {
        if (b) {
            throw new KeyStoreError(1);
        }
        return super.findMatching(criteria, false);
    }
    
    public void putSlot(String tag, byte[] data, byte[] aux) {
        throw new KeyStoreError(1);
    }
    
    /**
     * Only keyType 1 with a positive bit size divisible by 8 is accepted, and anything else
     * throws. The native result is a 4-byte value followed by the modulus, so 2048 bits reads 256
     * bytes from offset 4.
     */
    public synchronized SignerBase generateKey(int keyType, int keySizeBits, byte[] cname, String alias) {
        if (keyType == 1 && keySizeBits > 0 && keySizeBits % 8 == 0) {
            String intAlias = new StringBuffer(xorDecode("")).append(Long.toString(System.currentTimeMillis(), 36)).toString();
            byte[] keyBytes;
            try {
                keyBytes = NativeBridge.generateKeyPair(this.storeName, intAlias, 1, keySizeBits);
            } catch (Exception e) {
                throw new KeyStoreError(1);
            }
            BigInteger[] params = new BigInteger[2];
            params[1] = BigInteger.valueOf(ByteUtil.readInt(keyBytes, 0));
            byte[] pubBytes = new byte[keySizeBits / 8];
            System.arraycopy(keyBytes, 4, pubBytes, 0, pubBytes.length);
            params[0] = new BigInteger(1, pubBytes);
            return addNode(new CertSigner(this, params, alias, this.storeName, intAlias, 1));
        }
        throw new KeyStoreError(1);
    }
    
    /**
     * resolveChild in safe mode: returns an existing key-linked match, a certificate newly linked
     * to a stored key, or null.
     */
    public synchronized SignerBase findChildSafe(SignerBase sb, String name) {
        return resolveChild(sb, name, true);
    }
    
    /**
     * Returns null rather than throwing when the native call fails.
     */
    public byte[] lookupBytes(int len) {
        try {
            return NativeBridge.generateRandom(this.storeName, len);
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * XORs each character with a key that repeats every five positions, so applying it twice
     * returns the input.
     */
    private static String xorDecode(String encoded) {
        char[] chars = encoded.toCharArray();
        int len = chars.length;
        int i = 0;
        while (i < len) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (c ^ key);
            i = i + 1;
        }
        return new String(chars);
    }
}
