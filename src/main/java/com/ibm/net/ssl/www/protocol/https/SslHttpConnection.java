/*
 * Opens and manages an HTTP connection carried over an SSL socket, either directly or through a
 * proxy. getConnection reuses a connection from the keep-alive cache, keyed by URL and socket
 * factory, or builds a new one. The constructor records the factory, proxy, resolved host address
 * and port, then calls the inherited connect. createSocket chooses between a direct and a proxied
 * socket, and preConnect wraps the socket, applies the configured protocols and cipher suites,
 * runs the handshake and checks the host name. The session field is set there and replaced by
 * handshake events, and the certificate accessors read it.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.ProtocolFlags;
import com.ibm.net.ssl.www.protocol.http.HttpConnection;
import com.ibm.security.x509.X500Name;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP connection over an SSL socket, made directly or through a proxy.
 */
final class SslHttpConnection extends HttpConnection implements HandshakeCompletedListener {

    /**
     * Creates both direct and layered SSL sockets, and forms part of the keep-alive cache key
     * together with the URL.
     */
    private SSLSocketFactory socketFactory;
    private HostnameVerifier hostnameVerifier;
    /**
     * Set in preConnect for a new or reused socket and replaced by handshakeCompleted; stays null
     * until then.
     */
    private SSLSession session;
    
    /* HTTP over SSL connects to ssl default port */
    private static final int DEFAULT_PORT2 = 443;
    /**
     * Explicit proxy from the constructor; if still null when createSocket runs, it is filled from
     * the system proxy property.
     */
    private String proxyHost2;
    /**
     * Zero until set; createSocket treats zero as unset and looks up the system port.
     */
    private int proxyPort2;
    
    @Override
    protected int getDefaultPort() { return DEFAULT_PORT2; }
    /**
     * Returns a copy with each character XORed by a value chosen by its index modulo 5, so the
     * five values repeat along the string; applying it twice gives back the input.
     */
    private static String
    decodeString(String str) {
    	char cary[] = str.toCharArray();
    	int startFlag = 0;
    	int endFlag = cary.length;
    	while (startFlag < endFlag) {
    		cary[startFlag] ^= switch(startFlag % 5) {
    				case 0 -> 13;
    				case 1 -> 58;
    				case 2 -> 9;
    				case 3 -> 46;
    				default -> 117;
    			};
    		startFlag++;
    	}
    	return new String(cary);
    }
    
    /**
     * An empty property value is folded to null, so callers only need to test for null.
     */
    private String getSystemProxyHost() {
        String proxyHost = (String) AccessController.doPrivileged(new SystemPropertyAction(this));
        if ((proxyHost == null) || (proxyHost.length() == 0)) {
            proxyHost = null;
        }
        return proxyHost;
    }

    /**
     * The privileged action reports the port through a one-element array, which stays 0 if it is
     * never written; a negative value falls back to the inherited default port.
     */
    private int getSystemProxyPort() {
        final int port[] = { 0 };
        AccessController.doPrivileged(new ProxyPortAction(this, port));
        if (port[0] < 0) {
            return super.getDefaultPort();
        } else {
            return port[0];
        }
    }

    /**
     * Returns null when the property is unset or empty, which leaves the socket's own protocols
     * enabled; otherwise each token becomes one entry, in order.
     */
    private String[] getProtocolList() {
        String protocols = (String) AccessController.doPrivileged(new ProtocolListAction(this));
        if ((protocols == null) || protocols.equals(""))
            return null;
        Vector protocolList = new Vector();
        for (StringTokenizer st = new StringTokenizer(protocols, ""); st.hasMoreTokens(); protocolList.addElement(st.nextToken()))
            ;
        String list[] = new String[protocolList.size()];
        for (int i = 0; i < list.length; i++)
            list[i] = (String) protocolList.elementAt(i);
        return list;
    }

    /**
     * Same shape as getProtocolList; null leaves the socket's cipher suites unchanged.
     */
    private String[] getCipherSuiteList() {
        String suites = (String) AccessController.doPrivileged(new CipherSuiteListAction(this));
        if (suites == null || suites.equals(""))
        	return null;
        Vector cipherSuiteList = new Vector();
        for (StringTokenizer st = new StringTokenizer(suites, ""); st.hasMoreTokens(); cipherSuiteList.addElement(st.nextToken())) ;
        String list[] = new String[cipherSuiteList.size()];
        for (int i = 0; i < list.length; i++)
        	list[i] = (String) cipherSuiteList.elementAt(i);
        return list;
    }
    
    /**
     * Builds a new pool from the property on each call, lowercasing each entry; an unset property
     * gives an empty pool, and an exception while adding stops the loop but keeps the entries
     * already added.
     */
    private PatternPool getNonProxyHosts() {
        PatternPool nonProxyHosts = new PatternPool();
        String nonProxyList = (String) AccessController.doPrivileged(new NonProxyHostsAction(this));
        if (nonProxyList != null) {
            StringTokenizer st = new StringTokenizer(nonProxyList, "", false);
            try {
                while (st.hasMoreTokens()) {
                    // We lowercase all host entries in that set
                    String nextentry = st.nextToken().toLowerCase();
                    nonProxyHosts.add(nextentry, new Boolean(true));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return nonProxyHosts;
    }

    /**
     * A missing value and an empty value are both replaced by the same default.
     */
    private String getProxyUser() {
        String proxyUser = (String) AccessController.doPrivileged(new ProxyUserAction(this));
        if (proxyUser == null) {
            proxyUser = decodeString("");
        } else if (proxyUser.length() == 0) {
            proxyUser = decodeString("");
        }
        return proxyUser;
    }


    /**
     * Direct connection: with a null proxy host, setProxy is skipped and the -1 port is never
     * applied.
     */
    private SslHttpConnection(SSLSocketFactory sf, URL u) throws IOException {
        this(sf, u, null, -1);
    }    

    SslHttpConnection(SSLSocketFactory sf, URL u, String proxyhost, int proxyport) throws IOException {
    	setSocketFactory(sf);
    	
        // Without an explicit proxy, the proxy fields stay unset until createSocket reads the
        // system properties.
        if (proxyhost != null) {
        	setProxy(proxyhost, proxyport);
        }
        
        tunneled = true;
        
        try {
        	// Prefers the resolved IP address; if the name cannot be resolved, the literal host is
        	// kept so construction can continue.
        	hostAddress = InetAddress.getByName(u.getHost()).getHostAddress();
        } catch (UnknownHostException e) {
        	hostAddress = u.getHost();
        }
        
        url = u;
        port = url.getPort();
        
        if (port == -1) {
        	port = getDefaultPort();
        }
        
        // Runs last, once the factory, proxy, address and port are all in place.
        connect();
    }

    static HttpConnection getConnection(SSLSocketFactory sf, URL u, HostnameVerifier hv) throws IOException {
        return getConnection(sf, u, hv, true);
    }
    
    static HttpConnection getConnection(SSLSocketFactory sf, URL u, HostnameVerifier hv, boolean useCache) throws IOException {
    	return getConnection(sf, u, hv, null, -1, useCache);
    }
    
    static HttpConnection getConnection(SSLSocketFactory sf, URL u, HostnameVerifier hv, String proxyhost, int proxyport) throws IOException {
        return getConnection(sf, u, hv, proxyhost, proxyport, true);
    }
    
    /**
     * Returns a cached connection for the URL if allowed and available, otherwise opens a new one.
     */
    static HttpConnection getConnection(SSLSocketFactory sf, URL u, HostnameVerifier hv, String proxyhost, int proxyport, boolean useCache) throws IOException {

        SslHttpConnection conn = null;
        
        if (useCache) {
            conn = (SslHttpConnection) keepAliveCache.get(u, sf);
            // Marks the connection as reused so preConnect reads the session from its existing
            // socket instead of starting a new handshake.
            if (conn != null) conn.reused = true;
        }
        
        if (conn == null) {
            conn = new SslHttpConnection(sf, u, proxyhost, proxyport);
        } else {
            // A cached connection skips the constructor, so the security manager's connect
            // permission is checked here, and url is then pointed at the new request.
            SecurityManager security = System.getSecurityManager();
            
            if (security != null) {
                security.checkConnect(u.getHost(), u.getPort());
            }
            
            conn.url = u;
        }
        
        conn.setHostnameVerifier(hv);
        
        return conn;
    }

    void setHostnameVerifier(HostnameVerifier hv) {
        hostnameVerifier = hv;
    }

    void setSocketFactory(SSLSocketFactory sf) {
        socketFactory = sf;
    }

    void setProxy(String proxyhost, int proxyport) {
    	proxyHost2 = proxyhost;
    	// A negative port, such as -1, becomes 443.
    	proxyPort2 = (proxyport >= 0) ? proxyport : getDefaultPort();
    }
    
    SSLSocketFactory getSocketFactory() {
    	return socketFactory;
    }

    /**
     * Whether the URL's host is listed among the hosts reached without the proxy.
     */
    private boolean isNonProxyHost() {
    	// Checks the lowercased host name first, then its resolved address; a host that cannot be
    	// resolved just fails the address check. The pool is rebuilt from properties on each call.
    	boolean isNonProxyHost = false;
    	PatternPool nonProxyHosts = getNonProxyHosts();
    	// We lowercase the host name
    	if (nonProxyHosts.match(url.getHost().toLowerCase()) != null) {
    		isNonProxyHost = true;
    	} else { 
    		// Also check the resolved address of the host
    		try {
    			String host = InetAddress.getByName(url.getHost()).getHostAddress();
    			if (nonProxyHosts.match(host) != null) {
    				isNonProxyHost = true;
    			}
    		} catch (UnknownHostException ex) {   }
    	}
    	return isNonProxyHost;
    }
    
    public boolean usesProxy2() {
        // Before createSocket fills in the system proxy, this reflects only an explicit proxy.
        return proxyHost2 != null && !isNonProxyHost();
    }

    /**
     * Creates the socket, directly or through the proxy.
     */
    protected java.net.Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // System values are used only when no explicit proxy was given; the fields then keep the
        // chosen values for getProxyHost and getProxyPort.
        proxyHost2 = proxyHost2 != null ? proxyHost2 : getSystemProxyHost();
        proxyPort2 = proxyPort2 != 0 ? proxyPort2 : getSystemProxyPort();
        SSLSocketFactory sf = socketFactory;
        // A direct socket is made when no proxy is set or the host is exempt; these are the only
        // uses of the host and port arguments.
        if (proxyHost2 == null) return sf.createSocket(host, port);
        if (isNonProxyHost()) return sf.createSocket(host, port);
        Socket proxySocket = null;
        try {
        	// A proxied socket is made inside a privileged action, and its checked exception is
        	// unwrapped and rethrown.
        	proxySocket = (Socket) AccessController.doPrivileged(new SocketCreateAction(this));
        } catch (PrivilegedActionException ex) {
        	throw (IOException) ex.getException();
        }
        return proxySocket;
    }
    
    /**
     * Opens the SSL socket, performs the handshake and verifies the host name.
     */
    public void preConnect() throws IOException, UnknownHostException {
        // A reused connection has already finished its handshake, so only its session is read
        // back; the host name check and the output stream setup are not repeated.
        if (isReused()) {
        	session = ((SSLSocket) socket).getSession();
        } else {
            SSLSocket sslSocket = null;
            SSLSocketFactory sf = socketFactory;

            try {
            	// An existing plain socket, such as a proxy tunnel, is layered with SSL to the
            	// target address and port, and autoClose true ties it to the SSL socket. If
            	// layering fails, a direct SSL socket is tried, and if that also fails the first
            	// error is thrown.
            	sslSocket = (socket instanceof SSLSocket) ? (SSLSocket) socket : (SSLSocket) sf.createSocket(socket, hostAddress, port, true);
            } catch (IOException e) {
            	try {
            		sslSocket = (SSLSocket) sf.createSocket(hostAddress, port);
            	} catch (IOException ex) { throw e; }
            }
            
            // Cipher suites and protocols take effect only when set before startHandshake.
            String[] jsseCipherSuites = getCipherSuiteList();

            if (jsseCipherSuites != null)
            	sslSocket.setEnabledCipherSuites(jsseCipherSuites);

            String[] jsseProtocols = getProtocolList();

            if (jsseProtocols != null)
            	sslSocket.setEnabledProtocols(jsseProtocols);

            // Registered before the handshake so the first completion, and any later
            // renegotiation, update session.
            sslSocket.addHandshakeCompletedListener(this);
            sslSocket.startHandshake();

            session = sslSocket.getSession();
            // Later I/O, including the output stream below, must go over the SSL socket rather
            // than the underlying one.
            socket  = sslSocket;

            try {
            	// ProtocolFlags.encoding is used only when a system property compares at or above
            	// a fixed value; otherwise the platform encoding applies. An unsupported encoding
            	// becomes InternalError.
            	out = (System.getProperties().getProperty(decodeString(""), "").compareTo(decodeString("")) >= 0)
            		? new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, ProtocolFlags.encoding)
            		: new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false);
            } catch (UnsupportedEncodingException e) { throw new InternalError(ProtocolFlags.encoding + decodeString("")); }
            // Check the server's host name
            verifyHostname(hostnameVerifier);
        }
    }

    /**
     * Returns quietly when the leaf certificate names the host; otherwise it falls through to the
     * cipher-suite exemption and then to the verifier. Alternative names are read only when a
     * system property compares at or above a fixed value.
     */
    private void verifyHostname(HostnameVerifier hv) throws IOException {
        String host = url.getHost();
    	// Strip the enclosing delimiters from the host
    	if (host != null && host.startsWith("") && host.endsWith("")) {
    		host = host.substring(1, host.length()-1);
    	}

        boolean altNameMismatch = false;

        try {

            // Only the leaf at index 0 is examined; an unverified peer or unparsable names skip to
            // the exemption and verifier checks.
            Certificate[] peerCerts = session.getPeerCertificates();
        
            if (peerCerts[0] instanceof X509Certificate) {
                X509Certificate peerCert = (X509Certificate) peerCerts[0];
                
                Collection SubjectAlternativeNames = System.getProperties().getProperty(decodeString(""), "").compareTo(decodeString("")) >= 0 ? peerCert.getSubjectAlternativeNames() : null;

                if (SubjectAlternativeNames != null) {
                    Iterator itr = SubjectAlternativeNames.iterator();
                        
                    while (itr.hasNext()) {
                        List elem = (List) itr.next();
                        
                        int san_type = ((Integer) elem.get(0)).intValue();
                        
                        // 7 is an IP address entry, 2 a DNS name entry
                        if (san_type == 7) {
                            // IP entries must equal the host, ignoring case; no wildcard matching
                            // applies.
                            if (host.equalsIgnoreCase((String) elem.get(1))) {
                                return;
                            }
                            altNameMismatch = true;
                        } else if (san_type == 2) {
                            // DNS entries are lowercased and use the wildcard matcher. Entries of
                            // any other type neither match nor mark a mismatch.
                            if (matchesHostname(host, ((String) elem.get(1)).toLowerCase())) {
                                return;
                            }
                            altNameMismatch = true;
                        }
                    }
                }
                    
                // The common name is only checked when no alternative name was checked
                if (!altNameMismatch) {
                    Principal clientSubjectDN = peerCert.getSubjectDN();
                    // The common name is parsed out of the subject DN string by X500Name and
                    // matched with the same rules as DNS entries.
                    if (matchesHostname(host, (new X500Name(clientSubjectDN.getName())).getCommonName())) {
                        return;
                    }
                }

            } else throw new SSLPeerUnverifiedException("");
        
        } catch (SSLPeerUnverifiedException | CertificateParsingException e) { }

        // Reached only when no certificate name matched the host.
        boolean exemptSuite = false;

        // Sessions whose cipher suite name contains this marker skip the host name check
        String suiteName = session.getCipherSuite();

        if ((suiteName != null) && (suiteName.indexOf(decodeString("")) != -1)) {
            exemptSuite = true;
        }

        // When the suite is not exempt, a null verifier or a rejecting one closes the socket and
        // invalidates the session before throwing, so the session cannot be resumed.
        if (!exemptSuite && ((hv == null) || !hv.verify(host, session))) {
        	socket.close();
            session.invalidate();
            throw new IOException(decodeString("") + url.getHost() + "");
        }

    }

    /**
     * Lowercases both names and splits them into components, which must be equal in number. In
     * each certificate component, every separator found splits off a literal piece that must
     * appear, in order, in the host component, and the text after the last separator must end it.
     * Any exception, such as a null name, yields false.
     */
    private boolean matchesHostname(String host, String dn) {

        try {
        
        StringTokenizer DNSComp = new StringTokenizer(host.toLowerCase(), "");
        StringTokenizer DNPropComp = new StringTokenizer(dn.toLowerCase(), "");

        int cnt = DNSComp.countTokens();

        if (cnt != DNPropComp.countTokens()) return false;

        while (DNSComp.hasMoreTokens()) {
            String comp = DNSComp.nextToken();
            String dnComp = DNPropComp.nextToken();

            int dnCompIdx = dnComp.indexOf("");
            String regExpRight = dnComp;
            
            while (dnCompIdx != -1) {
                String regExpLeft = regExpRight.substring(0, dnCompIdx);
                regExpRight = regExpRight.substring(dnCompIdx + 1);
                int index = comp.indexOf(regExpLeft);
                if (index == -1) {
                    return false;
                }
                // Dropping everything up to the end of each match keeps the pieces in order and
                // stops them overlapping.
                comp = comp.substring(index + regExpLeft.length());
                dnCompIdx = regExpRight.indexOf("");
            }
            
            // The final piece must be a suffix of whatever remains of the host component.
            if (!comp.endsWith(regExpRight)) {
                return false;
            }

        }

        return true;
        
        } catch (Exception e) {
            return false;
        }

    }

    protected void cacheConnection() {
    	// Stored under the same URL and factory key that getConnection looks up, so a connection
    	// is reused only with the same factory.
    	keepAliveCache.put(url, socketFactory, this);
    }

    /**
     * These read session, so they need preConnect to have run first.
     */
    String getCipherSuite() { return session.getCipherSuite(); }
    public Certificate[] getLocalCertificates() { return session.getLocalCertificates(); }
    Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException { return session.getPeerCertificates(); }
    javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException { return session.getPeerCertificateChain(); }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent hce) {
    	// A renegotiated handshake replaces the session that the accessors report.
    	session = hce.getSession();
    }
    
    public String getProxyHost() {
        // Reports the proxy only when it is actually used for this host; getProxyPort returns the
        // stored port in every case.
        return usesProxy2() ? proxyHost2 : null;
    }

    public int getProxyPort() {
        return proxyPort2;
    }

	/**
	 * Exposes the raw proxy fields to other classes in the package, without the non-proxy check
	 * that getProxyHost applies.
	 */
	static String getProxyHostOf(SslHttpConnection sslHttpConnection) {
		return sslHttpConnection.proxyHost2;
	}

	static int getProxyPortOf(SslHttpConnection sslHttpConnection) {
		return sslHttpConnection.proxyPort2;
	}
}
