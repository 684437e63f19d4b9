package com.ibm.jsse;

import java.util.Enumeration;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import com.ibm.sslite.KeyStoreError;
import com.ibm.sslite.PooledSession;

/**
 * A cache of SSL sessions kept as a linked list.
 */
final class SessionCache implements SSLSessionContext {
    SessionImpl head;
    private int sessionType;
    SslParams info; // the settings of the context that owns this cache

    SessionCache() {
        super();
    }

   
    synchronized SessionImpl findSession(byte[] id) {
        SessionImpl test = head;
        while (test != null) {
            byte[] byteId = test.id;
            if (byteId == null) {
                test.id = test.connection.getSessionId();
                byteId  = test.id;
            }
           
            int byteLength = id.length;
            if (byteLength == byteId.length) {
                while (--byteLength >= 0) {
                    if (id[byteLength] != byteId[byteLength])
                        break;
                }
                if (byteLength < 0)
                    return test; // all bytes match
            }
            test = test.next; // loop through the session list
        }
        return null;
    }

    synchronized SessionImpl getOrCreateSession(PooledSession connection,
    
                                                SslParams info) {

        // Step 1. see if we find a session we can reuse,
        // dropping invalid sessions on the way.
        SessionImpl old = head;
        SessionImpl pos = null;
        while (old != null) {

            PooledSession session = old.connection;
            if (!session.isValid()) {
                if (pos == null) {
                    head = old.next;
                } else
                    pos.next = old.next;
            } else if (session == connection) {
                old.lastAccessedTime = System.currentTimeMillis();
                return old;
            } else
                pos = old;
            // keep looping...
            old = old.next;
        }

        // Step 2. Couldn't find an old one so create a new one.
        SessionImpl session = new SessionImpl(connection, this, info);
        session.next = head;
        head = session;
        return session;
    }

    /**
     * Closes the session and removes it from the cache.
     */
    synchronized void removeSession(SessionImpl session) {

        // find the session and close it.
        session.connection.close();

        // now get rid of the session
        SessionImpl old = head;
        SessionImpl pos = null;
        while (old != null) {
            if (old == session) {
                if (pos == null) {
                    head = old.next;
                } else {
                    pos.next = old.next;
                }
                return;
            } // keep looking...
            pos = old;
            old = old.next;
        }
    }
    
    void setSessionType(int type) {
        sessionType = type;
    }

    int getSessionType() {
        return sessionType;
    }
    

    /**
     * Returns the cached session with the given id, or null.
     */
    public SSLSession getSession(byte[] id) {
        return (findSession(id));
    }

    public synchronized Enumeration getIds() {
        java.util.Vector idList = new java.util.Vector();
        SessionImpl old = head;
        SessionImpl pos = null;

        while (old != null) {

            PooledSession session = old.connection;
            if (!session.isValid()) {
                if (pos == null) {
                    head = old.next;
                } else
                    pos.next = old.next;
            } else {
                idList.addElement(old.getId());
                pos = old;
            }
            // keep looping...
            old = old.next;
        }
        return idList.elements();
    }

    public void setSessionTimeout(int seconds)
                   throws IllegalArgumentException {

        if (seconds < 0)
            throw new IllegalArgumentException();

        // The sessions of this cache share its settings: set their timeout (parameter 1).
        try {
            info.setParameter(1, seconds);
        } catch (KeyStoreError e) {
            // do nothing here
        }
    }

    public int getSessionTimeout() {

        try {
            return (info.getParameter(1));
        } catch (KeyStoreError e) {
            return 0;
        }
    }
    
   
    public void setSessionCacheSize(int newsize) throws IllegalArgumentException {
        if (newsize < 0)
            throw new IllegalArgumentException();
        try {
            PooledSession.setLimit(getSessionType(), newsize);
        } catch (KeyStoreError e) {
            // the limit stays unchanged
        }
    }
    
   public int getSessionCacheSize() {
        try {   
            return PooledSession.getLimit(getSessionType());
        } catch (KeyStoreError e) {
            return 0;
        }
    }
   
}
