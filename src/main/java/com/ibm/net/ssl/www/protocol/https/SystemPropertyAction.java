package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {

    private final SslHttpConnection sslHttpConnection;
    
    SystemPropertyAction(SslHttpConnection sslHttpConnection) {
    	this.sslHttpConnection = sslHttpConnection;
    }
    
	@Override
	public Object run() {
		return System.getProperties().getProperty(decodeString(""));
	}
    
    private static String
    decodeString(String str) {
    	char cary[] = str.toCharArray();
    	int startFlag = 0;
    	int endFlag = cary.length;
    	while (startFlag < endFlag) {
    		cary[startFlag] ^= switch(startFlag % 5) {
    				case 0 -> 0x10;
    				case 1 -> 'X';
    				case 2 -> 'P';
    				case 3 -> '\u000F';
    				default -> '3';
    			};
    		startFlag++;
    	}
    	return new String(cary);
    }
}
