package com.ibm.sslite.https;

import java.net.URL;
import java.util.Hashtable;

/**
 * Kept-alive clients by server, each server's in a ClientVector whose thread closes the idle
 * ones after the Keep-Alive timeout of the server's first kept reply, or LIFETIME milliseconds.
 */
class KeepAliveCache {
    /** Room for clients in use of one server, to begin with; resetProperties sets it. */
    static int MAXCONNS = 2;
    /** How long an idle client may wait, in milliseconds, when the server gives no timeout. */
    static final int LIFETIME = 5000;

    private final Hashtable<KeepAliveKey, ClientVector> vectors = new Hashtable<>();

    /**
     * An idle client of the URL's server, now in use, or null.
     */
    synchronized HttpsClient get(URL url) {
        ClientVector v = vectors.get(new KeepAliveKey(url));
        return v == null ? null : v.get();
    }

    /**
     * Puts back a client of the URL's server as idle.
     */
    synchronized void put(URL url, HttpsClient h) {
        KeepAliveKey key = new KeepAliveKey(url);
        ClientVector v = vectors.get(key);
        if (v == null) {
            v = new ClientVector(this, key, h.keepAliveTimeout > 0 ? h.keepAliveTimeout * 1000 : LIFETIME);
            vectors.put(key, v);
            Thread reaper = new Thread(v, "Keep-Alive-Timer");
            reaper.setDaemon(true);
            reaper.start();
        }
        v.put(h);
    }

    /* Not synchronized: the reaper calls it holding its ClientVector, which get and put take inside. */
    void removeVector(KeepAliveKey key) {
        vectors.remove(key);
    }
}
