package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * URL connection base class that keeps the headers in a
 * {@link MessageHeader MessageHeader} and caches the content type and length.
*/
abstract class HttpsUrlConnectionBase extends URLConnection
{
    /**
     * Cached content length.
     */
    private int cachedContentLength = -1;
    
    
    /**
     * Cached content type.
     */
    private String cachedContentType;


    protected MessageHeader headers = new MessageHeader();

    /**
     * Prepare a connection for this URL.
     */
    public HttpsUrlConnectionBase(URL url) {
        super(url);
    }
    public void setHeaders(MessageHeader table){
      headers = table;
    }
    /**
     * Return the header table of this connection.
     */
    public MessageHeader getHeaders(){
      return headers;
    }
    
    /**
     * Sets the value of the named header field.
     * @param key the field name.
     * @param value the header value.
     * @throws IllegalAccessError if already connected.
     * @throws NullPointerException if key is null.
     */
    public void setRequestProperty(String key, String value) {
      if (connected)
        throw new IllegalAccessError(getText(""));
      if (key == null)
        throw new NullPointerException(getText(""));
      headers.set(key, value);
     
    }

    /**
     * Get the value of a named header field.
     */
    public String getHeaderField(String name) {
      MessageHeader h = null;
      try{
        this.getInputStream();
      }catch(Exception ex){
        return null;
      }
      if ((h = headers) == null)
        return null;
      else
        return h.findValue(name);
    }

    /**
     * Get the key of a header field from a field location.
     */
    public String getHeaderFieldKey(int num) {
      MessageHeader table = null;
      try{
        this.getInputStream();
      }catch(Exception ex){
        return null;
      }
      if ((table = headers) == null)
        return null;
      else
        return table.getKey(num);
    }

    /**
     * Get the value of a header field from a field location.
     */
    public String getHeaderField(int num) {
      MessageHeader table = null;
      try{
        this.getInputStream();
      }catch(Exception ex){
        return null;
      }
      if ((table = headers) == null)
        return null;
      else
        return table.getValue(num);
    }

    /**
     * Get the content type, from the header, the stream, the URL or a
     * default, and cache it.
     */
    public String getContentType() {
        if (cachedContentType == null){
          // Try getting from HTTP header.
          cachedContentType = getHeaderField(getText(""));
        }
        if (cachedContentType == null) {
            String head = null;
            try {
                head = guessContentTypeFromStream(getInputStream());
            }
            catch (IOException exn) {
            }

            String ctRHS = headers.findValue(getText(""));

            // first choice - use sniffer on the stream
            if ( head == null ) {
                // second choice - use another header field
                head = headers.findValue(getText(""));
                if ( head == null ) {
                    // third choice - use the file name of the URL
                    if ( url.getFile().endsWith(""))
                        head = getText("");
                    else
                        head = guessContentTypeFromName( url.getFile());
                }
            }

            if ( head == null )
                cachedContentType = getText("");
            else if ((ctRHS != null )
                    && ! ctRHS.equalsIgnoreCase( getText(""))
                    && ! ctRHS.equalsIgnoreCase( getText(""))
                    && ! ctRHS.equalsIgnoreCase( getText("")))
                cachedContentType = getText("");
            else
                cachedContentType = head;

        }
        
        return cachedContentType;
    }

    /**
     * Allow the content type to be set.
     */
    public void setContentType(String content) {
        cachedContentType = content;
    }

    /**
     * Get the value of the Content-Length header
     * or -1 if the field is not present.
     */
    public int getContentLength() {
        try{
          this.getInputStream();
        }catch(Exception ex){
          return -1;
        }
        if (cachedContentLength < 0) {
            try {
                cachedContentLength = Integer.parseInt(headers.findValue(getText("")));
            }catch(Exception ex) { }
        }
        return cachedContentLength;
    }

    /**
     * Set the cached content length.
     */
    protected void setContentLength(int value) {
        cachedContentLength = value;
    }
    
    /**
     * Returns <code>true</code> if the file part of the URL contains
     * no '?'.
     */
    public boolean hasQuery() {
      return url.getFile().indexOf('?') < 0;
    }
    
    /**
     * Clears the saved URL reference.
     */
    public void clearUrl() {
        url = null;
    }

    /**
     * Decodes an obfuscated string constant with a repeating XOR key.
     */
    private static String getText(String s) {
        char[] cs = s.toCharArray();
        int i = 0;
        while (i < cs.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 113;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        }
        return new String(cs);
    }
}
