/*
 * Pools reusable sessions in two buckets, indexed by TYPE_UDP and TYPE_TCP, each a doubly linked
 * list with the newest entry at its head, plus an idle count and a size limit. markInUse queues a
 * session and records a connection's hold on it. tryAcquire drops that hold, invalidates the
 * session if it expired or may not be reused, and trims the bucket through setLimit when idle
 * entries exceed the limit. findSession matches a TCP session by id against a request, and
 * findOrCreate returns a matching UDP session or a new unqueued one. The class monitor guards all
 * static state.
 */
package com.ibm.sslite;

import java.net.InetAddress;
import java.security.SecureRandom;

public class PooledSession {
    public static final int TYPE_UDP = 0;
    public static final int TYPE_TCP = 1;

    public static final int LIMIT_512 = 512;
    public static final int LIMIT_768 = 768;
    public static final int LIMIT_769 = 769;

    /**
     * Index into heads, counts and limits: the UDP constructor sets 0 and the TCP one sets 1.
     */
    private int bucket;
    short serviceId;
    int serial;
    int version;
    InetAddress address;
    boolean valid = true;
    SignerBase in;
    SignerBase out;
    byte[] token;
    /**
     * Absolute time from System.currentTimeMillis. A session at or past it is unlinked when a list
     * walk reaches it, or invalidated by tryAcquire.
     */
    private long expiry;
    private boolean queued;
    private int port;
    byte[] rawKey;
    /**
     * Number of connections holding the session. counts includes a queued session only while this
     * is zero.
     */
    private int refCount;
    private PooledSession next;
    private PooledSession prev;
    private static int[] limits = {256, 256};
    private static PooledSession[] heads = new PooledSession[2];
    /**
     * Per bucket, the number of queued sessions that no connection holds. setLimit compares this
     * with the limit.
     */
    private static int[] counts = new int[2];
    private static int idCounter;
    private static long lastSeconds;
    private static final SecureRandom random = new SecureRandom();

    /**
     * Removes a session from its list, and with invalidate also marks it invalid and uncounts it
     * if it was idle. The removed node keeps its own next and prev links, so the walks in
     * setLimit, findSession and findOrCreate can step on from it. Every caller holds the class
     * lock.
     */
    static void unlink(PooledSession session, boolean invalidate) {
        if (invalidate) {
            session.valid = false;
            if (session.refCount == 0) {
                counts[session.bucket]--;
            }
        }
        if (!session.queued) {
            return;
        }
        session.queued = false;
        if (session.prev == null) {
            heads[session.bucket] = session.next;
        } else {
            session.prev.next = session.next;
        }
        if (session.next != null) {
            session.next.prev = session.prev;
        }
    }

    static synchronized void markInUse(PooledSession session, SslConnection connection) {
        int bucket = session.bucket;
        // An idle queued session leaves the count before refCount grows, so counts keeps only
        // sessions with refCount zero.
        if (session.queued && session.refCount == 0) {
            counts[bucket]--;
        }
        if (connection != null) {
            connection.holdsSession = true;
            session.refCount++;
        }
        if (session.token == null) {
            session.valid = false;
        }
        if (session.queued) {
            return;
        }
        if (!session.valid) {
            return;
        }
        // New entries go to the head of the list
        session.queued = true;
        if (heads[bucket] != null) {
            heads[bucket].prev = session;
        }
        session.next = heads[bucket];
        session.prev = null;
        heads[bucket] = session;
    }

    /**
     * Releases a connection's hold. It returns false for a null session or a connection holding
     * none; otherwise it returns whether the session is still valid. Expiry or reusable false
     * clears valid, which nothing shown here sets back to true.
     */
    static synchronized boolean tryAcquire(PooledSession session, SslConnection connection, boolean reusable) {
        if (session == null) {
            return false;
        }
        int bucket = session.bucket;
        if (System.currentTimeMillis() >= session.expiry) {
            reusable = false;
        }
        session.valid = session.valid && reusable;
        if (!connection.holdsSession) {
            return false;
        }
        connection.holdsSession = false;
        session.refCount--;
        // The hold was in refCount, so the session was not in counts and unlinking needs no count
        // change.
        if (!session.valid) {
            unlink(session, false);
            return session.valid;
        }
        // Dropping the last hold makes the session idle again. If that pushes the count past the
        // limit, setLimit with the unchanged limit evicts down to it.
        if (session.queued && session.refCount == 0) {
            counts[bucket]++;
            if (counts[bucket] > limits[bucket]) {
                setLimit(bucket, limits[bucket]);
            }
        }
        return session.valid;
    }

    /**
     * TCP entry with a fresh random 16-byte id. lifetime is milliseconds added to the current
     * time.
     */
    PooledSession(int serial, byte reserved, short serviceId, InetAddress address, int lifetime) {
        bucket = TYPE_TCP;
        expiry = System.currentTimeMillis() + lifetime;
        token = newSessionId();
        this.serviceId = serviceId;
        this.serial = serial;
        this.address = address;
    }

    /**
     * UDP entry with no id. While token stays null, markInUse marks it invalid and does not queue
     * it.
     */
    PooledSession(int serial, InetAddress address, int port, int lifetime) {
        bucket = TYPE_UDP;
        expiry = System.currentTimeMillis() + lifetime;
        this.port = port;
        this.serial = serial;
        this.address = address;
    }

    public void close() {
        // the lists and counts are guarded by the class, as in the static methods
        synchronized (PooledSession.class) {
            this.valid = false;
            if (this.queued) {
                unlink(this, true);
            }
        }
    }

    public boolean isValid() {
        return this.valid;
    }

    public byte[] getSessionId() {
        return this.token == null ? null : this.token.clone();
    }

    public String getServiceName() {
        return SessionCache.nameOf(this.serviceId);
    }

    public String getLabel() {
        return decodeString("");
    }

    public InetAddress getAddress() {
        return this.address;
    }

    public SignerBase getIn() {
        return this.in;
    }

    public SignerBase getOut() {
        return this.out;
    }

    /**
     * Only a cache with the same serial may read the key, and it gets a copy.
     */
    public byte[] copyKey(SessionCache cache) {
        if (cache.serial != this.serial) {
            throw new KeyStoreError(1);
        }
        return this.rawKey.clone();
    }

    /**
     * A limit below the count first drops every expired entry, then the oldest live ones from the
     * tail until the count fits. For example, count 260 and limit 256 evict idle entries until
     * four are gone. Held entries reached this way are unlinked but not counted, so they do not
     * lower the count.
     */
    public static synchronized void setLimit(int type, int limit) {
        if (type != TYPE_UDP && type != TYPE_TCP) {
            throw new KeyStoreError(1);
        }
        if (limit < 0) {
            throw new KeyStoreError(1);
        }
        if (counts[type] > limit) {
            PooledSession last = null;
            long now = System.currentTimeMillis();
            for (PooledSession cur = heads[type]; cur != null; cur = cur.next) {
                if (now >= cur.expiry) {
                    unlink(cur, true);
                } else {
                    last = cur;
                }
            }
            // The oldest entries sit at the tail and are evicted first
            for (PooledSession cur = last; counts[type] > limit && cur != null; cur = cur.prev) {
                unlink(cur, true);
            }
        }
        limits[type] = limit;
    }

    public static synchronized int getLimit(int type) {
        if (type != TYPE_UDP && type != TYPE_TCP) {
            throw new KeyStoreError(1);
        }
        return limits[type];
    }

    static synchronized byte[] newSessionId() {
        byte[] sessionId = new byte[16];
        random.nextBytes(sessionId);
        return sessionId;
    }

    public static synchronized int getCount(int type) {
        if (type != TYPE_UDP && type != TYPE_TCP) {
            throw new KeyStoreError(1);
        }
        return counts[type];
    }

    /**
     * Looks up the id at idOffset in the TCP list. A matching session is returned only if serial
     * is equal, version is not below the session's, its serviceId is among the offered suites, and
     * any compression list includes a zero. A matched id that fails a test ends the search with
     * null.
     */
    static synchronized PooledSession findSession(int serial, int version, byte[] buf, int idOffset, int idLength,
            int suitesOffset, int suitesLength, int suiteFormat, int compressionOffset, int compressionLength) {
        int suitesEnd = suitesLength + suitesOffset;
        long now = System.currentTimeMillis();

        for (PooledSession cur = heads[TYPE_TCP]; cur != null; cur = cur.next) {
            if (now >= cur.expiry) {
                unlink(cur, true);
                continue;
            }
            // Ids of another length cannot match. Equal lengths are compared byte by byte, and
            // left ends below zero only if every byte matched.
            if (cur.token.length != idLength) {
                continue;
            }
            byte[] token = cur.token;
            int tokenIndex = 0;
            int bufIndex = idOffset;
            int left = idLength;
            while (--left >= 0 && token[tokenIndex++] == buf[bufIndex++]) {
            }
            if (left >= 0) {
                continue;
            }

            // The session id matched: it is resumed only if it fits this request
            if (serial != cur.serial) {
                return null;
            }
            if (version < cur.version) {
                return null;
            }

            int pos = suitesOffset;
            do {
                // With suiteFormat 0 each entry is three bytes and must start with a zero byte
                if (suiteFormat != 0 || buf[pos++] == 0) {
                    short suite = (short) ((buf[pos] & 0xff) << 8 | buf[pos + 1] & 0xff);
                    if (suite == cur.serviceId) {
                        if (compressionLength == 0) {
                            return cur;
                        }
                        // The null compression method must be offered
                        int c = compressionOffset;
                        // Compression bytes 1, 0 find the zero at the second byte, while a lone
                        // byte 1 reaches the end and yields null.
                        while (buf[c] != 0) {
                            c++;
                            if (c == compressionOffset + compressionLength) {
                                return null;
                            }
                        }
                        return cur;
                    }
                }
                // With format 0, pos already moved past the lead byte, so the next entry starts
                // three bytes on. Offset 0 reads bytes 1 and 2, and the next entry starts at 3.
                // Other formats use two-byte entries.
                pos += 2;
            } while (pos < suitesEnd);
            return null;
        }
        return null;
    }

    public int getType() {
        return this.version;
    }

    /**
     * Returns the first live UDP session with the same address, a port that agrees (zero on either
     * side matches any) and the cache's serial. Its version must be one the cache enables and its
     * serviceId must be among the cache's suites. Expired entries are unlinked on the way, and
     * with no match a new unqueued session is built.
     */
    static synchronized PooledSession findOrCreate(SessionCache cache, InetAddress address, int port, int lifetime) {
        int opts = cache.cipherSuiteIds.length;
        long now = System.currentTimeMillis();

        PooledSession cur = heads[TYPE_UDP];
        while (cur != null) {
            if (now >= cur.expiry) {
                unlink(cur, true);
            }
            else if (cur.port != port && cur.port != 0 && port != 0) {
            }
            else if (!cur.address.equals(address)) {
            }
            else if ((cache.serial != cur.serial)
                    || !((cur.version == LIMIT_512 && cache.ssl2Enabled)
                        || (cur.version == LIMIT_768 && cache.ssl3Enabled)
                        || (cur.version == LIMIT_769 && cache.tls10Enabled))) {
            }
            else {
                for (int o = 0; o < opts; o++) {
                    if (cache.cipherSuiteIds[o] == cur.serviceId) {
                        return cur;
                    }
                }
            }
            cur = cur.next;
        }

        return new PooledSession(cache.serial, address, port, lifetime);
    }

    /**
     * XORs each char with a key picked by its index mod 5, so index 7 uses the third key, 120.
     * Applying it twice returns the input.
     */
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int i = 0;

        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
