package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * HTTPS Digest authentication info class.
 */
class DigestAuthInfo extends HttpAuthInfo
{
    /**
	 * Ascii hex digits used for computing the digest.
	 */
    private static final char HEX_DIGITS[] =
	{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    static final char TYPE_CODE = 'D';	// Digest authentication

    /**
	 * Zero nonce count values.
	 */
    private static final String ZERO_PADS[] = {
		decodeString(""),
		decodeString(""),
		decodeString(""), 
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		"" }; 

    /**
	 * Authentication token.
	 */
    PasswordAuthentication credentials;

    /**
	 * Authentication realm token.
	 */
    private String realm;

    /**
	 * Authentication data state.
	 */
    NonceState params;

    /**
	 * Constructor for URL base case
	 *
	 * @param secure selects the authentication kind: true gives 'p', false gives 's'.
	 * @param url connection's url.
	 * @param authRealm Authorization realm.
	 * @param realm Authorization target domain.
	 * @param creds Password authentication.
	 * @param paramsIn Authentication data state.
	 */
    public DigestAuthInfo(
    	boolean secure,
    	URL url,
    	String authRealm,
    	String realm,
    	PasswordAuthentication creds,
    	NonceState paramsIn)
    {
      	super(secure ? 'p' : 's', TYPE_CODE, url, authRealm);
      	this.realm = realm;
      	this.credentials = creds;
      	this.params = paramsIn;
    }

    /**
	 * Constructor for host:port base case.
	 *
	 * @param secure selects the authentication kind: true gives 'p', false gives 's'.
	 * @param host java.lang.String Host.
	 * @param port int Port.
	 * @param authRealm java.lang.String Authorization realm.
	 * @param realm Authorization target domain.
	 * @param creds Password authentication.
	 * @param paramsIn Authentication data state.
	 */
    public DigestAuthInfo(
    	boolean secure,
    	String host,
    	int port,
    	String authRealm,
    	String realm,
    	PasswordAuthentication creds, 
    	NonceState paramsIn) 
    {
      	super(secure ? 'p' : 's', TYPE_CODE, host, port, authRealm);
      	this.realm = realm;
      	this.credentials = creds;
      	this.params = paramsIn;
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
	 * Builds the authorization request header for use as a preemptive authorization.
	 *
	 * @param url The request URL.
	 * @param paramOut The request method.
	 * @return java.lang.String Fully constructed authorization request
	 * header or null if unable to build.
	 */
    String getAuthString(URL url, String paramOut) {
      	return buildResponseHeader(url.getFile(), paramOut);
    }

    /**
	 * Checks a new challenge header; when it is accepted its value is stored as the client nonce.
	 *
	 * @param headerValue The challenge header.
	 * @return boolean <B>true</B> if a valid challenge or<BR>
	 *				   <B>false</B> if not valid.
	 */
    boolean isValidChallenge(String headerValue)
    {
		HeaderParser parser = new HeaderParser(headerValue);
		String realmIn = parser.getParameter(decodeString(""));
		if (realmIn == null) {
			return false;
		}
		if (!realmIn.equals(decodeString(""))) {
			return false;
		}

		String realmExpected = parser.getParameter(decodeString(""));
		if (realmExpected == null) {
			return false;
		}
		if ("".equals(realmExpected)) {
			return false;
		}
		params.setClientNonce(realmExpected);
    	return true;
    }

    /*
     * Used to strip query string from the uri processing
     *
     *@param file The original URL.
     */
    private String stripQuery(String file) {
    	int itmp = file.indexOf('#');
		if (itmp>=0) 
			file = file.substring(0, itmp);
		itmp = file.lastIndexOf('?');
		if (itmp!=-1)
			file = file.substring(0, itmp);//loose query
		return (file);
    }

    /**
	 * Applys a digested authentication challenge to an outbound request header.
	 *
	 * @param conn HttpConnection2
	 * @param parser Challenge header parser.
	 * @return <B>true</B> if had good challenge header.
	 */
    boolean applyAuth(HttpConnection2 conn, HeaderParser parser) {
      	params.setClientNonce(parser.getParameter(decodeString("")));
      	params.setRealm(parser.getParameter(decodeString("")));
      	params.parseAuthHeader(parser.getParameter(decodeString("")));
      	String fileRaw = null;
      	String fileStruct= System.getProperties().getProperty(decodeString(""), "");
      	if(fileStruct.compareTo(decodeString("")) >= 0){
     	 	fileRaw= conn.getURL().getPath();
      	}else{
	      	fileStruct = stripQuery(conn.getURL().getFile());
	     	fileRaw = fileStruct;
      	}

      	String params_clientNonce = NonceState.clientNonceOf(params);
      	if (params_clientNonce == null){
      		return false;
      	}
      	if (realm == null){
      		return false;
      	}
      	if (credentials == null){
      		return false;
      	}
      	if (authRealm == null){
      		return false;
      	}
      	
      	// Capitalize the first character and lower-case the rest
   	  	if (realm.length()>=1) {
	      	char first=Character.toUpperCase(realm.charAt(0));
	      	String rest=realm.substring(1).toLowerCase();
	      	realm=first+rest;
      	}
      	String opaque = parser.getParameter(decodeString(""));
      	
      	if (opaque != null) {
      		if("".equals(opaque)){
      			opaque = decodeString("");
			}
      	} else {
      		opaque = decodeString("");
      	}

      	params.setOpaque(opaque);
      	if (params.isAuthenticated()){
        	params.regenerate();
      	}
      	String dm12= buildResponseHeader(fileRaw, conn.getRequestMethod());
       	if (dm12 == null){
      		return false;
      	}
      	conn.setHeader(getHeaderName(), dm12);
      	return true;
    }

    
    private String buildResponseHeader(String file, String paramOut){
      	char [] password = credentials.getPassword();
      	boolean coc= params.isAuthenticated();
      	String realmExpected= params.getRealm();
      	String nonce= params.getNonce();
      	String cnonce= params.getClientNonce();
      	String opaque= params.getOpaque();
      	int coco = params.getUseCount();
    	String nonceCountString = null;
      	if (coco != -1) {
	      	nonceCountString = Integer.toHexString(coco).toUpperCase();
    		int varLen = nonceCountString.length();
   		 	if (varLen < 8){
	      		nonceCountString = (new StringBuffer(ZERO_PADS[varLen])).append(nonceCountString).toString();
   		 	}
     	}

		String responseDigest = null;
		try {
	      	responseDigest = computeDigest(true, credentials.getUserName(), password, authRealm, paramOut, file,
					cnonce, nonce, nonceCountString);
		}
    	catch(NoSuchAlgorithmException noSuchAlgorithmException) {
			return null;
 		}

      	String bc2 = realm+ decodeString("") + credentials.getUserName() + decodeString("") + authRealm + decodeString("") +
			    		cnonce + decodeString("") + file + decodeString("") + responseDigest + decodeString("") + opaque;
      	if (realmExpected != null) {
  			bc2 = bc2 + decodeString("") + realmExpected;
      	}

      	if (nonce != null) {
      		bc2 = bc2+decodeString("") + nonce;
	      	bc2 = bc2 + decodeString("") + nonceCountString;
      	}

      	if (coc){
    		bc2 = bc2+decodeString("");
      	}
    	bc2 = bc2 + "";
      	return bc2;
    }

    /**
	* Verifies the server's authentication response.
	*
	* @param paramIn server authentication response.
	* @param applOutData request method.
	* @param dr destination request URL.
	*/
    public void verifyServerResponse(String paramIn, String applOutData, URL dr) throws IOException{
      	String realmdigestURI = dr.getFile();

      	char [] password = credentials.getPassword();
      	String digestUserName = credentials.getUserName();
      	params.isAuthenticated();
      	params.getRealm();
      	String iServicePack= NonceState.nonceOf(params);
      	String cco= params.getClientNonce();
      	params.getOpaque();
      	int count = params.getUseCount();

      	String nonceCountString = null;
      	if (paramIn == null) {
	      	throw new ProtocolException(decodeString(""));
	    }

      	if (count != -1) {
			nonceCountString = Integer.toHexString(count).toUpperCase();
			int varLen = nonceCountString.length();
			if (varLen < 8){
				nonceCountString = (new StringBuffer(ZERO_PADS[varLen])).append(nonceCountString).toString();
			}
	 	}

		String ticksVal= null;
		try {
			ticksVal = computeDigest(false, digestUserName, password, authRealm, applOutData, realmdigestURI,
						cco, iServicePack, nonceCountString);
		}
		catch(NoSuchAlgorithmException noSuchAlgorithmException) {
	      	throw new ProtocolException(decodeString(""));
		}

    	HeaderParser parser = new HeaderParser(paramIn);
		String plainRequest = parser.getParameter(decodeString(""));
		if (plainRequest == null) {
	    	throw new ProtocolException(decodeString(""));
		}
		if (!plainRequest.equals(ticksVal)) {
		    throw new ProtocolException(decodeString(""));
		}

		String nextNonce= parser.getParameter(decodeString(""));
		if (nextNonce != null) {
		    if(!"".equals(nextNonce)){
		        params.setClientNonce(nextNonce);
		    }
		}
    }

    /**
	 * Computes the digest for a client request or for checking the server response.
	 *
	 * @return java.lang.String The computed digest.
	 */
    private String computeDigest(
    	boolean computingClientResp,
    	String user,
    	char [] underpad,
    	String realm,
    	String method,
    	String uri,
    	String cppClientNonce,
    	String nonce,
    	String nonceCount) throws NoSuchAlgorithmException
    {
 		String digestString;
		MessageDigest md5 = null;
		String mca = null;
		mca=params.getOpaque();

		boolean istz = mca.equalsIgnoreCase(decodeString(""));
 		md5 = MessageDigest.getInstance((istz) ? decodeString("") : mca);

 		String userHash;
   		if (istz) {
   			// Reuse the stored hash; compute and store it on first use
    	   	userHash = params.getServerNonce();
	   	 	if (userHash == null){
	   	 		String nonceinput = user + "" + realm + "";
	   	 		digestString = hashWithDigest(nonceinput, underpad, md5);
	   	 		userHash = hashWithDigest(digestString + "" + cppClientNonce + "" + nonce, null, md5);
			 	params.setServerNonce(userHash);
	   	 	}
    	}else{
    		userHash = hashWithDigest(user + "" + realm + "", underpad, md5);
    	}

    	String uriString;
    	if (computingClientResp) {
    		uriString = method + "" + uri;
    	}else{
    		uriString = "" + uri;
    	}
		String uriHash = hashWithDigest(uriString, null, md5);

	    if (params.isAuthenticated()) {
			digestString = userHash + "" + cppClientNonce + "" + nonceCount + "" + nonce + decodeString("") + uriHash;
			return hashWithDigest(digestString, null, md5);
    	}
		digestString = userHash + "" + cppClientNonce + "" + uriHash;
		return hashWithDigest(digestString, null, md5);
    }

    /**
	 * Hashes the user name and password. Does not result in plain text password
	 * being retained in memory.
	 *
	 * @param user User name.
	 * @param underpad Password.
	 * @return java.lang.String
	 */
    private String hashWithDigest(String user, char [] underpad, MessageDigest md5){
		try{
			String uxha = decodeString("");
      		md5.update(user.getBytes(uxha));
		 }catch(Exception e){
   		 	md5.update(user.getBytes());
		}

		if (underpad != null) {
	    	byte [] uninput = new byte[underpad.length];
		 	for(int i = 0; i < underpad.length; i++){
	    		uninput[i] = (byte)underpad[i];
    		}
			md5.update(uninput);
		 	Arrays.fill(uninput,(byte)0);
		}

		byte [] dxo = md5.digest();
		StringBuffer sb = new StringBuffer(2 * dxo.length);
		for (int i = 0; i < dxo.length; i++) {
		  	int ig = (dxo[i] >>> 4) & 0xf;
	    	sb.append(HEX_DIGITS[ig]);
		  	ig = dxo[i] & 0xf;
	    	sb.append(HEX_DIGITS[ig]);
		}

		return sb.toString();
	}

	private static String decodeString(String source) {
		char target[] = source.toCharArray();
		for (int i = 0, n = target.length; i < n; ++i) {
			int mask = 0;
			switch (i % 5) {
				case 0:
					mask = 0x17;
					break;
				case 1:
					mask = 0x44;
					break;
				case 2:
					mask = 0x2c;
					break;
				case 3:
					mask = 0x11;
					break;
				default:
					mask = 0x3e;
					break;
			}
			target[i] = (char)(target[i] ^ mask);
		}
		return new String(target);
	}
}
