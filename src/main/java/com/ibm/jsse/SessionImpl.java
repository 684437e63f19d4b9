package com.ibm.jsse;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.X509Certificate;

import com.ibm.sslite.PooledSession;

///////////////////////////////////////////////////////////////
// A Session Implementation class for holding the state and
// values of a session.
///////////////////////////////////////////////////////////////

// This implementation also allows you to associate named values
// with your session object so specific state information can be
// retained between connections.
final class SessionImpl implements SSLSession {

    // Other classes of this package refer to the data fields
    // in the following class, so they are marked package-private.
    
    SessionImpl next;// The managed ID cache is kept as a linked list.
    PooledSession connection;// The pooled connection is used as the basic data holder
    byte[] id;// Holds the id the session was created for.
    long creationTime;// The following are Java specific time and status data

    long lastAccessedTime;// on the session id.

    private SessionCache sessionContext;
    SslParams info;
    private java.util.Hashtable values = new java.util.Hashtable();

    public byte[] getId() {
        return connection.getSessionId();
    }

    public SSLSessionContext getSessionContext() {
        return sessionContext;
    }

    // Returns only the names bound under the caller's security context.
    public String[] getValueNames() {

        java.util.Vector valueNames = new java.util.Vector();
        Object localContext = CacheKey.currentSecurityContext();
        java.util.Enumeration enumeration = values.keys();

        while (enumeration.hasMoreElements()) {

        CacheKey key = (CacheKey)enumeration.nextElement();
        if (localContext.equals(key.getSecurityContext()))
                valueNames.addElement(key.getKey());
        }

        String[] names = new String[valueNames.size()];
        valueNames.copyInto(names);
        return names;
    }

    public java.security.cert.Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        java.security.cert.Certificate[] chain = SslParams.toCertificates(connection.getIn());
        if (chain == null)
            throw new SSLPeerUnverifiedException(decode(""));
        else
            return chain;
    }

    public java.security.cert.Certificate[] getLocalCertificates() {
        return SslParams.toCertificates(connection.getOut());
    }

    public X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        X509Certificate[] chain = SslParams.toX509Certificates(connection.getIn());

        if (chain == null)
            throw new SSLPeerUnverifiedException(decode(""));
        else
            return chain;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public String getProtocol() {
        return nameOf(connection.getType());
    }

    /** The name of a protocol version. */
    static String nameOf(int protocol) {
        // 769, 768 and 512 are the TLS 1.0, SSL 3.0 and SSL 2.0 version numbers.
        if (protocol == 769) {
            return decode("");
        } else if (protocol == 768) {
            return decode("");
        } else if (protocol == 512) {
            return decode("");
        } else {
            throw new RuntimeException(decode("") + protocol);
        }
    }

    public String getCipherSuite() {
        return connection.getServiceName();
    }

    public String getPeerHost() {
        return connection.getAddress().getHostName();
    }

    public void putValue(String name,
                         Object value) {
        if (name == null || value == null)
            throw new IllegalArgumentException(decode(""));

        CacheKey key = new CacheKey(name);
        Object old = values.put(key, value);
        if (old instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener)old).valueUnbound(event);
        }
        if (value instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener)value).valueBound(event);
        }
    }

    public Object getValue(String name) {

        if (name == null)
            throw new IllegalArgumentException(decode(""));

        CacheKey key = new CacheKey(name);
        return values.get(key);
    }

    public void removeValue(String name) {

        if (name == null)
             throw new IllegalArgumentException(decode(""));

        CacheKey key = new CacheKey(name);
        Object old = values.remove(key);
        if (old instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener)old).valueUnbound(event);
        }
    }

    public void invalidate() {

        sessionContext.removeSession(this);
    }

    SessionImpl(PooledSession connection,
                       SessionCache sessionContext,
                       SslParams info) {
        this.sessionContext = sessionContext;
        creationTime = lastAccessedTime = System.currentTimeMillis();
        this.connection = connection;
        this.info = info;
    }

    public boolean isValid() {
        return connection.isValid();
    }

    /** The peer port is not kept with the session. */
    public int getPeerPort() {
        return -1;
    }

    public java.security.Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return ((java.security.cert.X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
    }

    public java.security.Principal getLocalPrincipal() {
        java.security.cert.Certificate[] chain = getLocalCertificates();
        return chain == null ? null : ((java.security.cert.X509Certificate) chain[0]).getSubjectX500Principal();
    }

    /** The largest record: a header, 16384 bytes of data and 2048 of expansion. */
    public int getPacketBufferSize() {
        return 5 + 16384 + 2048;
    }

    public int getApplicationBufferSize() {
        return 16384;
    }

    public String toString() {
        return decode("") 
        + getPeerHost() 
        + decode("") 
        + getCipherSuite() 
        + "";

    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

}
