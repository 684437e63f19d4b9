/*
 * Opens HTTPS connections to a URL's host, either directly or through a proxy tunnel set up with a
 * CONNECT request, and reuses idle connections through a shared keep-alive cache. The static
 * proxy, connection-limit and keep-alive settings come from system properties, read once at class
 * load and again whenever resetProperties is called. New takes a cached client for the URL or
 * builds one, and the constructor connects at once. writeRequests then sends the request headers,
 * and parseHTTP reads the status line and headers and wraps serverInput in a body stream tied to
 * the response handler. finished either hands the client back to the cache or closes its socket.
 */
package com.ibm.sslite.https;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.net.SocketException;
import java.net.URL;
import java.util.StringTokenizer;

import com.ibm.net.ssl.www.protocol.https.PatternPool;
import com.ibm.net.ssl.www.protocol.http.ResourceCleaner;
import com.ibm.net.ssl.www.protocol.http.HttpResponseHandler;
import com.ibm.net.ssl.www.protocol.http.HeaderParser;
import com.ibm.net.ssl.www.protocol.https.MessageHeader;
import com.ibm.net.ssl.www.protocol.http.ResponseStream;

public class HttpsClient extends SSLNetworkClient  {
	/**
	 * Holds the last headers sent, so that parseHTTP can resend them after it reconnects.
	 */
	MessageHeader requests; // written to server
        /**
         * Set after one reconnect-and-resend in parseHTTP, so a second failure is thrown rather
         * than retried; cleared each time a kept-alive body stream is set up.
         */
        boolean failedOnce = false;
        /**
         * Holds the body stream of a kept-alive response; ClientVector's reaper thread calls
         * kas.hurry() on in-use clients to decide whether to hand them back to the pool.
         */
        KeepAliveStream kas;
           
	/* Proxy Exclusion List */
        private static PatternPool dontProxy = null;
        /**
         * Used when the URL has no port, and in place of a negative custom proxy port.
         */
        static final int httpsPortNumber = 443;
        protected int getDefaultPort() {
            return httpsPortNumber;
        }
        /* Proxy for any type of connection. */
        public static String proxyHost = null;
        /**
         * Defaults to 80 when neither proxyPort property is set.
         */
        public static int proxyPort = 80;
	/**
	 * Set from http.keepAlive; isKeepingAlive needs this and the per-connection keepingAlive flag
	 * to both be true.
	 */
	public static boolean httpKeepAliveSet = true;
        /**
         * Set by the constructor only when the proxy is not disabled; when non-null, openServer
         * tunnels through it before it consults the exclusion list or the global proxy.
         */
        private String instProxy; /* Non-null if using a custom proxy */
        private int instProxyPort = -1; 
        protected boolean proxyDisabled; 
        /**
         * When true, getURLFile returns an absolute URL and parseHTTP reads Proxy-Connection
         * instead of Connection.
         */
        public boolean usingProxy = false;
        /* Where we are connected to. */
        private String host;
	private int port;
        /* Cache of keep-alive connections */
	protected static KeepAliveCache kac = new KeepAliveCache();
        /**
         * Set by parseHTTP when the server allows further requests and the body has a positive
         * length; while it is true, openServer reuses the socket without connecting again.
         */
        boolean keepingAlive = false;
        protected URL url;

	static {
            resetProperties();
	}

	/**
	 * The https.* properties win, and the port is always read from the same family as the host.
	 * For example, with https.proxyHost unset, proxyHost=p and proxyPort=8080, the proxy becomes
	 * p:8080 even if https.proxyPort is set.
	 */
	public static synchronized void resetProperties() {
		proxyHost = System.getProperty("https.proxyHost");
        	proxyPort = Integer.getInteger("https.proxyPort", 80).intValue(); 
                
		/* If there is no host specified in https.* property, check the generic property */
		if (proxyHost == null) {
                    proxyHost = System.getProperty("proxyHost");
                    proxyPort = Integer.getInteger("proxyPort", 80).intValue();
		}
                
                // An empty host string means no proxy.
                if (proxyHost != null && 
                    proxyHost.length() == 0) {
                    proxyHost = null;
		}
                
		// MAXCONNS sets the initial size of each ClientVector's in-use table, so a zero or
		// negative value falls back to 2.
		KeepAliveCache.MAXCONNS = Integer.getInteger("http.maxConnections", 2).intValue();
		if (KeepAliveCache.MAXCONNS <= 0) {
            		KeepAliveCache.MAXCONNS = 2; 
		}
				
		String keepAlive = System.getProperty("http.keepAlive");
		if (keepAlive != null) {
                    // Boolean.valueOf is true only for "true" in any letter case, so any other
                    // value turns keep-alive off.
                    httpKeepAliveSet = Boolean.valueOf(keepAlive).booleanValue();
                } 
                
                // Each call builds a new pool, so earlier exclusions are replaced rather than
                // added to.
                dontProxy = new PatternPool();
                String str = System.getProperty("http.nonProxyHosts");
		if (str != null) {
                   StringTokenizer proxytok;
                   // For example, "a.com|B.org" becomes the patterns "a.com" and "b.org". They are
                   // lowercased so they can be matched against the lowercased URL host.
                   proxytok = new StringTokenizer(str, "|", false);
                            try {
                                while (proxytok.hasMoreTokens()) {
                                	dontProxy.add(proxytok.nextToken().toLowerCase(),new Boolean(true));
                                }
                            } catch(Exception e) { e.printStackTrace(); }                                	
                } 
	}

       public HttpsClient(URL url, String proxy, int proxyPort)
        throws IOException {
        this(url, proxy, proxyPort, false);
    }

    private HttpsClient(URL url, String instProxy, int proxyPort, boolean proxyDisabled) 
	throws IOException {
        
	this.proxyDisabled = proxyDisabled; 
        if (!proxyDisabled) {
            this.instProxy = instProxy;
            // A negative port means the custom proxy is reached on 443.
            this.instProxyPort = ((proxyPort < 0) ? getDefaultPort() : proxyPort);
        }
        
        host = url.getHost();
        this.url = url;
        port = url.getPort();
        if (port == -1) // Get the default https port
            port = getDefaultPort();           
        
        // Connects before the constructor returns, so any object a caller gets is already
        // connected; connection errors surface here as IOException.
        openServer();
    }

    protected HttpsClient(URL url, boolean proxyDisabled) throws IOException {
        this(url, null, -1, proxyDisabled);
    }

    private HttpsClient(URL url) throws IOException {
        this(url, null, -1, false);
    }

    /**
     * The cache is keyed by URL. On a miss a new direct-or-global-proxy client is built, which
     * uses no custom proxy.
     */
    public static HttpsClient New(URL url)
	throws IOException
    {
	HttpsClient ret = kac.get(url);
	if (ret == null) {
	    ret = new HttpsClient(url);
        } 
            else { // reuse the cached connection for this URL
            // Points the reused client at the new URL, so getURLFile and a later finished call use
            // it.
            ret.url = url;
        }
        
	return ret;
    }
        
    /**
     * Spends one unit of the allowance parsed from Keep-Alive max. For example, max=5 leaves 4,
     * and the client is cached if it is still keeping alive and its output has no error. The reset
     * value -1 becomes -2, so the socket is closed.
     */
    public static void finished(HttpsClient h) {
        h.keepAliveConnections--;
	if (h.keepAliveConnections > 0 && h.isKeepingAlive() && !h.serverOutput.checkError()) {
	        kac.put(h.url, h);
        } else {
            h.closeServer();
        }
    }

    /**
     * Any existing socket is closed first; output is buffered without autoflush, so callers must
     * flush.
     */
    public void openServer(String server, int port) throws IOException 	{
        if (serverSocket != null) {
            closeServer();
        }       
        serverSocket = doConnect(server, port);
        serverOutput = new PrintStream(new BufferedOutputStream(serverSocket.getOutputStream()));
    }
    
    /**
     * Each pass opens a new socket to the proxy, sends CONNECT with any cached proxy credentials,
     * and reads the reply headers. A 200 reply finishes the tunnel. A 407 reply fetches basic
     * credentials, caches them and loops again. Any other reply throws IOException.
     */
    public void openProxy(String proxyHost, int proxyPort) throws IOException {
        int nTries = 0; 
        StringBuffer responseString = new StringBuffer(200);
        for (;;) { // repeated only after a proxy authentication challenge
            boolean needAuth = false; 
    	    serverSocket = doConnectProxy(proxyHost, proxyPort);
            
            int port = url.getPort();
            if (port == -1) {
                port = getDefaultPort();
            }

            URL urlReal = new URL((new StringBuffer("https://")).append(proxyHost).append(":").append(proxyPort).toString());
            AuthenticationInfo proxyAuthentication = AuthenticationInfo.getAuth(urlReal);

            OutputStream ostr;
            ostr = new BufferedOutputStream(serverSocket.getOutputStream());
            // Write out CONNECT request for tunneling through the proxy
            byte concat[] = new StringBuffer("CONNECT ").append(url.getHost()).
                       append(":").append(String.valueOf(port)).append(" HTTP/1.0\r\n").toString().getBytes();           
            
            ostr.write(concat);
            
            if (proxyAuthentication != null) {
                concat = new StringBuffer("Proxy-Authorization: ").append(proxyAuthentication.getAuthString()).
                           append("\r\n").toString().getBytes(); 
                 ostr.write(concat);
            }
        
            concat =new StringBuffer("User-agent: ").
                                    append(HttpsURLConnection.userAgent).append("\r\n\r\n").
                                        toString().getBytes();            
            
            ostr.write(concat);
                 
            ostr.flush();                                    
            InputStream istm = serverSocket.getInputStream();
            responseString.setLength(0);
            int ch;
            int b;
            // read the response headers up to the first empty line
            for (ch = 0; (b = istm.read()) != -1;) 
            {
                if (b == '\n' && ch==0) break; // empty line ends the headers
                if (b != '\r') {
                    responseString.append((char) (b & 0xff));
                    ch++;
                }
                if (b == '\n') {
                    ch = 0;
                }
            }
            String savedResponse = responseString.toString();
            String responseUpcase = savedResponse.toUpperCase();
            int headeroffset = 0;
            int statusPos;
            // The status code is taken after the first space and any extra spaces. For "HTTP/1.1
            // 200 OK", statusPos is 9, which equals indexOf("200"), so the tunnel is accepted.
            if (responseUpcase.startsWith("HTTP/1.", headeroffset) &&
                (statusPos = responseUpcase.indexOf(' ')) > 0) {
                statusPos++;
                while (responseUpcase.charAt(statusPos) == ' ') {
                    statusPos++; // skip extra spaces before the status code
                }
                if (statusPos == responseUpcase.indexOf("200")) {
                    this.serverSocket = doConnect(serverSocket);
                    this.serverOutput=new PrintStream(
                                 new BufferedOutputStream(serverSocket.getOutputStream()));
                    return; 
                } else if(statusPos==responseUpcase.indexOf("407")) {                                        
                    // Removes the rejected credentials from the cache so they are not offered
                    // again.
                    if (proxyAuthentication != null) {
                        AuthenticationInfo.uncacheInfo(proxyAuthentication);
                    }

                    String authCred;
                    // Always try basic proxy authentication against proxy
                    if (HttpsURLConnection.defaultAuth != null &&
                        HttpsURLConnection.defaultAuth.schemeSupported("basic") &&
                                                 ((authCred = HttpsURLConnection.defaultAuth.proxyAuthString(urlReal, "basic", nTries++))!=null)) {
                        needAuth = true;
                        AuthenticationInfo authentication = new AuthenticationInfo(urlReal, "", authCred);
                        AuthenticationInfo.cacheInfo(authentication);      
                    } else {
                        throw new IOException("HTTPS: Proxy authentication failed");
                    }                       
                }  
            }                             
            // Reached on any reply other than 200; the socket is closed before either retrying or
            // throwing.
            serverSocket.close();
            serverSocket = null;
            if (!needAuth) {
                throw new IOException();
            }
        }        
    }        

    /**
     * The order is: security check, early return for a kept-alive socket, custom proxy, direct
     * connection when the proxy is disabled or the host is excluded, then the global proxy if one
     * is set, and otherwise a direct connection.
     */
    private synchronized void openServer() throws IOException {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkConnect(host, port);
        }
        if (keepingAlive)
	        return;
        
        if  (instProxy != null ) {           
            openProxy(instProxy, instProxyPort);
            return;            
        }

        if (proxyDisabled ||
            (dontProxy.match(this.url.getHost().toLowerCase()) != null ||
             dontProxy.match(host) != null)) {                        
            openServer(host, port);
            usingProxy = false;
        } else {        
            // Only the https protocol is served; any other protocol gets an IOException.
            if (this.url.getProtocol().equals("https")) {
                if (proxyHost != null) {
                    openProxy(proxyHost, proxyPort);
                } else {
                        openServer(host, port);
                }
            } else {
                System.out.println("SSLite: NOT IMPLEMENTED");	
                throw new IOException();                                                                        
            }  
        }      
    }

	public String getURLFile() { 
		if (usingProxy) {
			StringBuffer buf = new StringBuffer(String.valueOf(url.getProtocol())).append("://").append(url.getHost()); 
                        if (url.getPort() != -1) {
                            buf.append(":").append(url.getPort());
                        }
                        buf.append(url.getFile());
                        return buf.toString(); 
		} else return url.getFile();                
	}

    /**
     * Keeps the headers so that parseHTTP can resend them on its single retry.
     */
    public void writeRequests(MessageHeader requests) {
        this.requests = requests;
        this.requests.print(serverOutput);
        serverOutput.flush();
    }

    int keepAliveConnections = -1;
    int keepAliveTimeout = 0;

    /**
     * Returns true only when the reply starts with "HTTP/1.". Otherwise the content type is set to
     * unknown/unknown and false is returned. The keep-alive values are reset on each call so that
     * a previous response's values do not carry over.
     */
    public boolean parseHTTP(MessageHeader responses, HttpResponseHandler handler)
       throws IOException  {
        keepAliveConnections = -1;
        keepAliveTimeout = 0;
	boolean ret = false;
	byte[] b = new byte[7];

        try     {
            // A pushback capacity of 7 matches the bytes peeked, so unread(b) always fits.
            serverInput = new PushbackInputStream(serverSocket.getInputStream(), 7);

                int received, i = 0;
	        // A single read may return fewer bytes, so this loops until it has 7 bytes or reaches
	        // EOF.
	        while (i < 7) {
                    if ((received = serverInput.read(b, i, 7-i)) < 0) //EOF
                        break;
                       i += received;
                }            
                
                if (i != 7) {                    
                    throw new SocketException("Unexpected end of file from server");
                }
                
                boolean mightKeepAlive = false;
                ((PushbackInputStream) serverInput).unread(b);
                if (b[0]=='H' && b[1]=='T' && b[2]=='T' && b[3] == 'P' && b[4] == '/' && b[5] == '1' && b[6] == '.')  {
                    responses.parseHeader(serverInput);
                    ret = true;
                    String headerToCheck;
                    if (usingProxy)
                        headerToCheck = responses.findValue("Proxy-Connection");
                    else headerToCheck = responses.findValue("Connection");
                    if (headerToCheck != null) {
                        if (headerToCheck.toLowerCase().equals("keep-alive")) {
                            mightKeepAlive=true;
                        }                	
                    }
                        if (mightKeepAlive) {
                            // For "Keep-Alive: timeout=10, max=100", the allowance becomes 100 and
                            // the timeout 10; 5 is passed as the default for each.
                            HeaderParser h = new HeaderParser(responses.findValue("Keep-Alive"));
                            this.keepAliveConnections=h.getIntParameter("max", 5);
                            this.keepAliveTimeout=h.getIntParameter("timeout", 5);
                        }                        
                } else {
                    responses.set("Content-type", "unknown/unknown");
		ret = false;
		}
        } catch (IOException ioe) {
           // closeServer clears keepingAlive, so the openServer call below really reconnects
           // instead of returning early.
           closeServer();
           // retry the request once on a fresh connection
           if (!failedOnce && this.requests != null) {
              failedOnce= true;
              this.openServer();
              this.writeRequests(this.requests);
              return parseHTTP(responses, handler);
           } else {
              throw ioe;
            }
        }
        int cl = -1;
	try	{
            // A missing or non-numeric length throws, and cl stays -1.
            cl = Integer.parseInt(responses.findValue("content-length"));
	} catch(Exception e) { } //ignore    
        
        // For example, max=5 with Content-Length 120 keeps the connection alive, while a missing
        // length or an allowance of 1 turns it off.
        if (this.keepAliveConnections >1 && cl > 0) {
            this.keepingAlive = true;        
        } else if (keepingAlive){
            // need to set this here, in case earlier we set this
            // value with Keep-alives for an earlier connection.
            this.keepingAlive = false;
        }
        if (cl > 0) {
            handler.setResource(this.url.getFile(), responses.findValue("content-type"));
            handler.setRange(0,cl);
            // The body is bounded by the handler's range of 0 to cl. Clearing failedOnce lets the
            // next request on the reused connection retry once again.
            if (keepingAlive) {
                this.kas = new KeepAliveStream(serverInput, handler, this);            
                serverInput = new BufferedInputStream(this.kas);              
                failedOnce = false;
            } else {
                serverInput = new BufferedInputStream(new ResponseStream(serverInput, handler));                
            }            
        } else {                      
            // With no positive length the raw stream is only buffered, and the handler is released
            // at once.
            serverInput = new BufferedInputStream(serverInput);
            ResourceCleaner.instance.release(handler);
        }
        return ret;        
    }   

    /**
     * Gets the input stream for the target host
     */
    public synchronized InputStream getInputStream() throws IOException {
	if (serverSocket == null) {
            throw new IOException();
        }
	// Builds the buffered stream lazily when parseHTTP has not yet set one.
	if (serverInput == null) {            
            serverInput = new BufferedInputStream(serverSocket.getInputStream());
        }        
        return serverInput;
    }

    /**
     * Gets the output stream for the target host
     */
    public OutputStream getOutputStream() throws IOException {
        if (serverSocket == null) {
            throw new IOException();
        }        
        if (serverOutput == null) {
            // Unlike the stream built in openServer, this one autoflushes.
            serverOutput = new PrintStream(new BufferedOutputStream(serverSocket.getOutputStream()), true );           
        }
        return serverOutput;
    }  
  
    
    public String toString() {
    	return getClass().getName()+"("+url+")";
    }
      
   public final boolean isKeepingAlive()  {		
                        return (httpKeepAliveSet && keepingAlive);
   }

    protected void finalize() throws Throwable {
    }

        /**
         * keepingAlive is cleared before closing so that the next openServer reconnects. Any
         * exception is ignored, including the one thrown when no socket was ever opened.
         */
        public void closeServer() {
		try {
			keepingAlive = false;
			serverSocket.close();
		} catch (Exception e) { } 

	}

}
