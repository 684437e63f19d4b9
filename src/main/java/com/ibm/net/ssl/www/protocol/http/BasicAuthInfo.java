package com.ibm.net.ssl.www.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;

/**
 * HTTPS Basic authentication info class.
 */
class BasicAuthInfo extends HttpAuthInfo
{
    static final char TYPE_CODE = 'B';	// Basic authentication

    /** Authorization header value: scheme prefix followed by the base64 encoded credentials. **/
    String credentials = null;

    /**
	 * Constructor for host:port base case
	 *
	 * @param secure selects the authentication kind: true gives 'p', false gives 's'.
	 * @param host java.lang.String
	 * @param port int
	 * @param authRealm java.lang.String Realm for authentication domain.
	 * @param creds Password authentication.
	 */
    public BasicAuthInfo(
    	boolean secure,
    	String host,
    	int port,
    	String authRealm,
    	PasswordAuthentication creds)
    {
      	super(secure ? 'p' : 's', TYPE_CODE, host, port, authRealm);

      	String plainText = creds.getUserName() + "";
      	byte [] plainTextBytes;
      	try{
      		String crnl = decodeString("");
			plainTextBytes = plainText.getBytes(crnl);
		}catch(Exception e){
			plainTextBytes = plainText.getBytes();
		}
      	char [] password = creds.getPassword();
      	byte [] pwBytes = new byte[password.length];
      	for(int i = 0; i < password.length; i++)
		    pwBytes[i] = (byte)password[i];
      	byte [] byteArray = new byte[plainTextBytes.length + pwBytes.length];
      	System.arraycopy(plainTextBytes, 0, byteArray, 0, plainTextBytes.length);
      	System.arraycopy(pwBytes,0,byteArray,plainTextBytes.length, pwBytes.length);
      	String credentialsX = new String("");
      	Base64.Encoder encoder = Base64.getEncoder();
		credentialsX = credentialsX + encoder.encodeToString(byteArray);
       	credentials = decodeString("") + credentialsX;
		Arrays.fill(password,' ');
		Arrays.fill(pwBytes,(byte)0);
       	Arrays.fill(byteArray,(byte)0);
    }

    /**
	 * Constructor for host:port base case
	 *
	 * @param secure selects the authentication kind: true gives 'p', false gives 's'.
	 * @param host java.lang.String
	 * @param port int
	 * @param authRealm java.lang.String Realm for authentication domain.
	 * @param digest The base64 digest for the password authentication.
	 */
    public BasicAuthInfo(
    	boolean secure,
    	String host,
    	int port,
    	String authRealm,
    	String digest){
      	super(secure ? 'p' : 's', TYPE_CODE, host, port, authRealm);
       	credentials = decodeString("") + digest;
    }

    /**
	 * Constructor for URL base case.
	 * 
	 * @param secure selects the authentication kind: true gives 'p', false gives 's'.
	 * @param url URL
	 * @param authRealm java.lang.String Realm for authentication domain.
	 * @param creds Password authentication.
	 */
    public BasicAuthInfo(
    	boolean secure,
    	URL url,
    	String authRealm,
    	PasswordAuthentication creds)
    {
      	super(secure ? 'p' : 's', TYPE_CODE, url, authRealm);
      	
      	String plainText = creds.getUserName() + "";
      	byte [] plainTextBytes;
      	try{
      		String crnl = decodeString("");
			plainTextBytes = plainText.getBytes(crnl);
		}catch(Exception e){
			plainTextBytes = plainText.getBytes();
		}
      	char [] password = creds.getPassword();
      	byte [] pwBytes = new byte[password.length];
      	for(int i = 0; i < password.length; i++)
		    pwBytes[i] = (byte)password[i];
      	byte [] byteArray = new byte[plainTextBytes.length + pwBytes.length];
      	System.arraycopy(plainTextBytes, 0, byteArray, 0, plainTextBytes.length);
      	System.arraycopy(pwBytes,0,byteArray,plainTextBytes.length, pwBytes.length);
      	String credentialsX = new String("");
      	Base64.Encoder encoder = Base64.getEncoder();
		credentialsX = credentialsX + encoder.encodeToString(byteArray);
      	credentials =  decodeString("") + credentialsX;
		Arrays.fill(password,' ');
		Arrays.fill(pwBytes,(byte)0);
       	Arrays.fill(byteArray,(byte)0);
    }

    /**
	 * Constructor for URL base case.
	 * 
	 * @param secure selects the authentication kind: true gives 'p', false gives 's'.
	 * @param url URL
	 * @param authRealm java.lang.String Realm for authentication domain.
	 * @param digest The base64 digest for the password authentication.
	 */
    public BasicAuthInfo(
    	boolean secure,
    	URL url,
    	String authRealm,
    	String digest){
      	super(secure ? 'p' : 's', TYPE_CODE, url, authRealm);
       	credentials = decodeString("") + digest;
    }

    /**
	 * Returns true indicating preemptive authorization can be achieved.
	 *
	 * @return boolean
	 */
    boolean supportsPreemptive() {
      	return true;
    }

    /**
	 * Returns the name of the outgoing authorization header
	 *
	 * @return name of the outgoing authorization header
	 */
    String getHeaderName() {
      	return kind == 's' ?
	    	decodeString("") :
	    	decodeString("");
    }

    /**
	 * Applies the authentication credentials to the outgoing HTTP request
	 *
	 * @param conn HttpConnection2
	 * @param authHeaderParser Challenge header parser.
	 * @return boolean
	 */
    boolean applyAuth(HttpConnection2 conn, HeaderParser authHeaderParser) {
      	conn.setHeader(getHeaderName(), getAuthString(null, null));
      	return true;
    }

    /*
	 * Return the credentials username and password encoded in base64.
	 *
	 * @param url Not used.
	 * @param paramOut Not used.
	 * @return java.lang.String
	 */
    String getAuthString(URL url, String paramOut){
    	return credentials;
    }

    /**
	 * Basic authentication never accepts a new challenge.
	 *
	 * @param headerValue Current challenge header.
	 * @return boolean
	 */
    boolean isValidChallenge(String headerValue){
		return false;
    }

    /**
	 * Basic authentication has no server response to verify.
	 * 
	 * @param parser server authentication response.
	 * @param ret HTTP method.
	 * @param receivedURL URL.
	 */
    void verifyServerResponse(String parser, String ret, URL receivedURL){}

		private static String decodeString(String source) {
			char target[] = source.toCharArray();
			for (int i = 0, n = target.length; i < n; ++i) {
				int mask = 0;
				switch (i % 5) {
					case 0:
						mask = 0x7f;
						break;
					case 1:
						mask = 0x13;
						break;
					case 2:
						mask = 0x0c;
						break;
					case 3:
						mask = 0x53;
						break;
					default:
						mask = 0x18;
						break;
				}
				target[i] = (char)(target[i] ^ mask);
			}
			return new String(target);
		}
}
