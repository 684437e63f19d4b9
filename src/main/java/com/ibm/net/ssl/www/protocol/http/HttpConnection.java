package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

import com.ibm.net.ssl.www.protocol.https.MessageHeader;
import com.ibm.net.ssl.www.protocol.https.PatternException;
import com.ibm.net.ssl.www.protocol.https.PatternPool;

/**
 * HttpConnection opens an Http connection.
 *
 * @see java.net.Socket
 * @see KeepAliveCache
 */
public class HttpConnection extends ProtocolFlags {

   /* True if this connection was taken from the keep-alive cache */
   protected boolean reused = false;
   
   protected HttpConnection()
   {
       super();
   }
   /*
    * request headers written on this connection
    */
   MessageHeader requestHandler;

   // to save output request message for retry logic
   SocketConnection postData = null;
   // to enable one connection retry on Keep Alive Read errors
   boolean retried = false;
   // list of hosts specified that skip proxy
   private static PatternPool proxyBypassHosts = null;
   private static String proxyBypassSpec = null;

   private static final int HTTP_CONTINUE = 100;

   static final int DEFAULT_PORT = 80;

   public static String defaultProxyHost = null;
   public static int defaultHttpPort = 80;

   private String proxyHost = null;
   private int proxyPort = -1;
   protected boolean tunneled;
   public boolean usingProxy = false;
   protected String hostAddress;
   protected int port;
   protected static KeepAliveCache keepAliveCache = new KeepAliveCache();
   boolean keepAlive = false;
   int keepAliveMax = -1;
   int keepAliveTimeout = 0;

   /* Url being fetched. */
   protected URL url;

   /**
    * Create an HttpConnection to the specified URL.
    *
    * @param url The specified URL.
    */
   private HttpConnection(URL url)
      throws IOException
   {
      this(url, null, -1, false);
   }
   protected HttpConnection(URL url, boolean tunneled)
      throws IOException
   {
      this(url, null, -1, tunneled);
   }

   /**
    * Creates a new HttpConnection using the proxy host and port specified.
    */
   public HttpConnection(URL url, String proxyHost, int proxyPort)
      throws IOException
   {
      this(url, proxyHost, proxyPort, false);
   }

   /**
    * Creates a new HttpConnection using the proxy host and port specified.
    */
   private HttpConnection(URL url, String proxyHost, int proxyPort, boolean tunneled)
      throws IOException
   {
      super();
      this.tunneled = tunneled;
      if (!tunneled) {
         this.proxyHost = proxyHost;
         if (proxyPort < 0) {
            this.proxyPort = getDefaultPort();
         } else {
            this.proxyPort = proxyPort;
         }
      }
      try {
         hostAddress = InetAddress.getByName(url.getHost()).getHostAddress();
      } catch (UnknownHostException e) {
         hostAddress = url.getHost();
      }
      this.url = url;
      port = url.getPort();
      if (port == -1)
         port = getDefaultPort();

      connect();
   }

   /**
    * Returns The default HTTP port.
    */
   protected int getDefaultPort() {
      return DEFAULT_PORT;
   }

   /**
    * Opens a connection to the host specified by the URL.  If a connection
    * already exists in the connection cache, it returns the one from the
    * cache.
    *
    * @param url The specified URL.
    */
   public static HttpConnection openConnection(URL url)
      throws IOException
   {
      return openConnection(url, true);
   }

   /**
    * OpenConnection to the host specified by the URL.
    */
   public static HttpConnection openConnection(URL url,
                                                         boolean tunneled)
      throws IOException
   {
	   return openConnection(url,null,-1,tunneled);
   }
   
   public static HttpConnection openConnection(URL url,
		   String proxyHost,
		   int proxyPort,
		   boolean tunneled)
	      throws IOException
	   {
	      HttpConnection conn = null;

	      /* Use a cached connection if present, otherwise construct a new one */
	      if (tunneled) { 
	    	  
	         conn = (HttpConnection) keepAliveCache.get(url, null);
	         if (conn != null)
	           conn.reused = true;
	      }
	      if (conn == null) {
	         conn = new HttpConnection(url,proxyHost,proxyPort);
	      } else {
	             SecurityManager s = System.getSecurityManager();
	             if(s != null){
	                 s.checkConnect(url.getHost(), url.getPort());
	             }
	         conn.url = url;
	      }
	      return conn;   
	   }

   /**
    * Returns the proxy host name, or null if no proxy is used.
    *
    * @return Proxyhost specified
    */

   public String getProxyHost() {
 	  if (!usingProxy)
		  return null;
 	  return proxyHost;
   }

   /**
    * Returns the proxy port number.
    *
    * @return ProxyPort specified
    */
   public int getProxyPort() {
 	  return proxyPort;
   }
    
   public void releaseConnection()
   {
      if (--keepAliveMax > 0 &&
         keepAlive && !out.checkError()) {
         /* If keep alive was activated for this connection, and the
          * output stream has no error, put it back in the keep-alive cache
          */
         cacheConnection();
      } else {
         disconnect();
      }
   }
    
   protected void cacheConnection()
   {
      keepAliveCache.put(url, null, this);
   }

   public static synchronized void resetProxyBypass() {

   }
    
   private String getProxyHostProperty(){
       String proxyHost = (String)AccessController.doPrivileged(new HostPropertyAction(this));
       if (proxyHost == null) {
           proxyHost = (String) AccessController.doPrivileged(new ConfigPropertyAction(this));
       }
       if (proxyHost != null && proxyHost.length() == 0)
          proxyHost = null;
       return proxyHost;
   }
   
   private int getProxyPortProperty(){
       int[] proxyPort = {0};
       AccessController.doPrivileged(new PortPropertyAction(this,proxyPort));
       return(proxyPort[0]);
       
   }
    public boolean usesProxy(){
       String proxyEnabled = (String) AccessController.doPrivileged(new ProxyEnabledAction(this));
       if (proxyEnabled == null || Boolean.valueOf(proxyEnabled).booleanValue())
           return true;
       else
           return false;
   }
   
   private boolean isHostBypassed(String host)
   {
      synchronized (getClass()) {
         String spec = (String)AccessController.doPrivileged(new ProxyBypassAction(this));
         if (spec == null) {
            proxyBypassHosts = null;
         }
         else if (!spec.equals(proxyBypassSpec)) {
            PatternPool newHosts = new PatternPool();
            StringTokenizer st = new StringTokenizer(spec, "", false);
            try {
               for(boolean exit = false; !exit; ) {
                  exit = !st.hasMoreTokens();
                  if ( !exit ) {
                     newHosts.add(st.nextToken().toLowerCase(), Boolean.TRUE);
                  } /* endif */
               } /* endfor */
            } catch (PatternException e) {
               System.err.println(decryptString("")+e);
            } /* endcatch */
            proxyBypassHosts = newHosts;
         } /* endif */
         proxyBypassSpec = spec;
      }
      return proxyBypassHosts != null && proxyBypassHosts.match(host) != null;
   }

   public void connectPlain(String host, int port)
      throws IOException
   {
      socket = createSocket(host, port);
      try {
         if (System.getProperties().getProperty(decryptString(""), "").compareTo(decryptString("")) >= 0)
         {
            out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, encoding);
         } else {
            out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false);
         }
      } catch (UnsupportedEncodingException e) {
         throw new InternalError(encoding + decryptString(""));
      } /* endcatch */
      socket.setTcpNoDelay(true);
   }

   /**
    * Determines if keep alive can be turned on for this connection.
    * @return boolean   True if the connection supports keep alive support.
    */
   public boolean supportsKeepAlive() {
      return false;
   }

   public boolean isReused()
   {
      return reused;
   }

   public void preConnect()
      throws IOException, UnknownHostException
   {
   }

   private synchronized void connectWithPrivileges(String proxyHost, int proxyPort)
      throws IOException
   {
       try {
           AccessController.doPrivileged(new DirectConnectAction(this, proxyHost, proxyPort));
       } catch (PrivilegedActionException e) {
           throw (IOException)e.getException();
       }
   }

    /* Call into super to make the connection. */
    private void connectDirect(String host, int port)
        throws IOException, UnknownHostException
    {
        super.connectPlain(host, port);
    }

    private synchronized void connectProxyWithPrivileges(String proxyHost, int proxyPort)
        throws IOException
    {
        try {
            AccessController.doPrivileged(new ProxyConnectAction(this, proxyHost, proxyPort));
        } catch (PrivilegedActionException e) {
            throw (IOException)e.getException();
        }
    }

    /**
    * Determines whether the host name is an IP literal that skips the proxy.
    * A dotted address must start with 127 and have four parts.
   */
   private boolean isIpLiteral(String hostName) {
      if (null == hostName)
         return false;

      int len = hostName.length();
      if (len == 0)
         return false;

      if (hostName.equalsIgnoreCase(decryptString("")))
         return true;

      if (!Character.isDigit(hostName.charAt(0)))
         return false;

      boolean firstOctet = true;
      int ipCount = 0;
      char [] ch = hostName.toCharArray();
      for(int i = 0; i < ch.length; i++) {
         if (ch[i] < '0' || ch[i] > '9')
            return false;
         int oct = 0;
         while (ch[i] != '.') {
            if (ch[i] < '0' || ch[i] > '9')
               return false;
            oct *= 10;
            oct += ch[i] - '0';
            if (++i >= ch.length) {
               /* last character of IP literal */
               break;
            }
         }

         if (oct > 255)
            return false;

         if (firstOctet) {
            firstOctet = false;
            if (127 != oct)
               return false;
         }
         ipCount++;
      }
      return ipCount == 4 && !hostName.endsWith("");
   }

   /**
    * Connects to the host of the URL, either directly or through a proxy.
    */
    protected synchronized void connect()
    throws IOException {
    SecurityManager s = System.getSecurityManager();
    if(s != null) {
      s.checkConnect(hostAddress, port);
    }

    if (keepAlive)
       return;

    String host = url.getHost().toLowerCase();
    boolean literal = isIpLiteral(host);

    String proxyHost = null;
    if (!url.getProtocol().equals(decryptString("")) && !url.getProtocol().equals(decryptString(""))) {
       proxyHost = this.proxyHost;
       if (proxyHost != null && !literal) {
          connectProxyWithPrivileges(this.proxyHost, this.proxyPort);
          usingProxy = true;
          return;
       }
       proxyHost = getProxyHostProperty();

       if (proxyHost == null) {
          super.connectPlain(hostAddress, port);
       } else if (tunneled) {
          super.connectPlain(hostAddress, port);
       } else if (literal) {
          super.connectPlain(hostAddress, port);
       } else if (isHostBypassed(host)||isHostBypassed(hostAddress)) {
          super.connectPlain(hostAddress, port);
       } else { 
          /* Get the proxy port */
          try {
             int proxyPort = getProxyPortProperty();
             connectProxyWithPrivileges(proxyHost, proxyPort);
             this.proxyHost = proxyHost;
             this.proxyPort = proxyPort;
             usingProxy = true;
             return;
          } catch (IOException e) {
              super.connectPlain(hostAddress, port);
          } /* endcatch */
       } /* endelse */ 
    } else {
       proxyHost = this.proxyHost;
       if (proxyHost != null && !literal) {
          connectWithPrivileges(this.proxyHost, this.proxyPort);
          usingProxy = true;
          return;
       }
       proxyHost = getProxyHostProperty();

       if (proxyHost == null) {
          connectPlain(hostAddress, port);
       } else if (tunneled) {
          connectPlain(hostAddress, port);
       } else if (literal) {
          connectPlain(hostAddress, port);
       } else if (isHostBypassed(host)||isHostBypassed(hostAddress)) {
          connectPlain(hostAddress, port);
       } else { 
          try {
             int proxyPort = getProxyPortProperty();
             connectWithPrivileges(proxyHost, proxyPort);
             this.proxyHost = proxyHost;
             this.proxyPort = proxyPort;
             usingProxy = true;
             return;
          } catch (IOException e) {
             connectPlain(hostAddress, port);
          }
       } /* endelse */
    }
    usingProxy = false;
  }


   public String getRequestFile()
      throws IOException
   {
      /* first get the URI */
      String file = url.getFile();
      if (file == null || file.length() == 0) {
         file = "";
      }
      if (usingProxy) {
         String protocol = url.getProtocol();
         String host = url.getHost();
         int port = url.getPort();
         host = protocol + decryptString("") + host;
         if (port != -1)
            host = host + "" + port;
         file = host + file;
      } /* endif */
      if (file.indexOf('\n') != -1)
         throw new MalformedURLException(decryptString(""));
      return file;
   }

   public void setRequestHandler(MessageHeader handler) {
     requestHandler = handler;
     requestHandler.print(out);
     out.flush();
   }
   
   /**
    * Writes the request headers and any post data on this connection.
    */
   public void writeRequest(MessageHeader handler, SocketConnection postData)
     throws IOException
   {
      requestHandler = handler;
      requestHandler.print(out);
      this.postData = postData;
      if (postData != null)
    	  postData.writeTo(out);
      out.flush();
   }

   public boolean readResponse(MessageHeader hdr, HttpResponseHandler httpResponseHandler)
      throws IOException
   {
      try {
         in = socket.getInputStream();
         in = new BufferedInputStream(in);
         return parseResponse(hdr, httpResponseHandler);
      } catch (IOException e) {
    	  disconnect();
         // No retry for SSL sockets or when already retried
         if (retried || (requestHandler == null) || (socket instanceof SSLSocket)) {
        	 throw e;
         } else { 
           retried = true;
           connect();
           writeRequest(this.requestHandler, this.postData);
           return readResponse(hdr, httpResponseHandler);
         }
      }
   }

   private boolean parseResponse(MessageHeader hdr, HttpResponseHandler responseHandler) throws IOException {
    
      String statusString = null;
      String response = null;
      boolean connImplicit = false;
      int status = -1;
      int contentLength = -1;  /* default if no Content-Length header */
      keepAliveMax  = -1;
      keepAliveTimeout = 0;
      
      //  Read the Status-Line to get the protocol and status
    byte firstEight[] = new byte[8]; 
    
    try {
      int len = 0, hdrIndex = 0;
      //read enough chars to see if we have a valid status line
      in.mark(firstEight.length+2);
      while (hdrIndex < firstEight.length) {
        len = in.read(firstEight, hdrIndex, firstEight.length-hdrIndex);
        if (len < 0) {
          break;
        } else hdrIndex += len;
      } 
      
      // is this a status line?
      if (firstEight[0] == 'H' && firstEight[1]=='T' && 
          firstEight[2]=='T' && firstEight[3]=='P' &&
          firstEight[4]=='/' && firstEight[5]=='1' &&
          firstEight[6]=='.') {
        connImplicit = true;
      }
      in.reset();
      if (connImplicit) {
        hdr.parseHeader(in);
        if (this.usingProxy) 
          statusString = hdr.findValue(decryptString("")); 
        if (statusString == null) 
          statusString = hdr.findValue(decryptString("")); 
        if (statusString != null && statusString.toLowerCase().equals(decryptString(""))) {
          HeaderParser p = new HeaderParser(hdr.findValue(decryptString("")));
          if (p != null) {
             keepAliveMax = p.getIntParameter(decryptString(""), 5);
             keepAliveTimeout = p.getIntParameter(decryptString(""), 5);
          }
        } else if (firstEight[7] != '0') {
          if (statusString != null) {
            // we have a Connection header but it's not understood
            keepAliveMax = 1;
          } else {
            keepAliveMax = 2;
          }
        }
      } else if (hdrIndex == 8) {
        hdr.set(decryptString(""), decryptString(""));
      } else if (!retried && requestHandler != null && !(socket instanceof SSLSocket)) {
        retried = true;
        disconnect();
        connect();
        writeRequest(this.requestHandler, this.postData);
        return readResponse(hdr, responseHandler);
      } else {
        throw new SocketException(decryptString(""));
      }

      } catch (IOException e) { 
    	  throw e;
      }

      // get the status
      try {
        response = hdr.getValue(0);
        int ind = response.indexOf(' ');
        while (response.charAt(ind) == ' ')
          ind++;
        status = Integer.parseInt(response.substring(ind, ind + 3));
      } catch (Exception ex) {
      } /* endcatch */
      if (status == HTTP_CONTINUE) {
        hdr.reset();  /* chew up the continue response */
        return parseResponse(hdr, responseHandler);
      }
      response = null;
      try {
        response = hdr.findValue(decryptString(""));
      } catch (Exception e) {
      }

      boolean chunked = false;
      /* determine the type of stream to use */
      if (response != null) {
        chunked = response.equalsIgnoreCase(decryptString(""));
        if (chunked) {
          in = new ChunkedStream(in, this, hdr);
          if(keepAliveMax < 0)
              keepAliveMax = 1;
          keepAlive = true;
          retried = false;
        }
      } 
      if (!chunked) {
         try {
            response = hdr.findValue(decryptString(""));
            contentLength = Integer.parseInt(response);
         } catch (Exception ex) {
            contentLength = -1;
         } /* endcatch */

         if (keepAliveMax > 1 && (contentLength >= 0 || status == 304 || status == 204))
            keepAlive = true;
         else
            keepAlive = false;
      } 

      if (contentLength <= 0) {
        ResourceCleaner.instance.release(responseHandler);
        return connImplicit;
      } /* endif */

      responseHandler.setResource(url.getFile(), hdr.findValue(decryptString(""))); 
      responseHandler.setRange(0, contentLength); 
      if (isKeepingAlive())
      {
         in = new ContentLengthStream(in, responseHandler, this);
         retried = false;
      } 
      else 
      {
         in = new ResponseStream(in, responseHandler); 
      } 
      return connImplicit;
   }

   /**
    * Gets the InputStream that accesses this connection's input stream.   
    *
    * @return The InputStream that reads from this connection's socket.
    */
   public synchronized InputStream getResponseStream() {
      return in;
   }

   /**
    * Gets the PrintStream that accesses this connection's outputstream
    *
    * @return The OutputStream that is used for writing the request to this connection
    */
   public OutputStream getRequestStream() {
      return out;
   }
     
   public String toString()
   {
      return (this.getClass()).getName() + "" + url + "";
   }

   /**
    * Returns true if proxies are in use and keep alive is turned on.
    */
   public final boolean isKeepingAlive(){
        if(!usesProxy() || !keepAlive)
            return false;
    return keepAlive;      
   }

   protected void finalize() throws Throwable
   {
   }

   public void disconnect() {
		try {
			keepAlive = false;
			socket.close();
		} catch (Exception e) {
			// ignore
		}
	  }

   /* Lets the privileged connect actions reach the direct connect. */
   static void directConnect(HttpConnection connection, String host, int port)
      throws IOException, UnknownHostException
   {
      connection.connectDirect(host, port);
   }

  /* Decodes an obfuscated string literal. */
  private static String decryptString(String plain)
  {
    int mask; 
    char[] temp = plain.toCharArray();
    char[] key  = temp;
    int keyLen = temp.length;
    int i = 0;
    boolean last = keyLen == 0;

    for (;;) {
      if (last) {
        return new String(temp);
      } else {
        switch (i % 5) {
          case 0 : mask = 56; break;
          case 1 : mask = 25; break;
          case 2 : mask = 76; break;
          case 3 : mask = 56; break;
          default: mask = 63; break;
        }
        key[i] = (char)(key[i] ^ mask);
        last = ++i >= keyLen;
      }
    }
  }
}
