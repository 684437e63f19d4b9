/*
 * Reads one system property inside a privileged action and takes the property's name from
 * decipher.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class SystemPropertyAction
	implements PrivilegedAction
{
	public Object run()
	{
		return System.getProperties().getProperty(decipher(""));
	}

	/**
	 * XORs each character with one of five fixed values, chosen by its index modulo 5, so applying
	 * the method twice gives back the input.
	 */
	private static String decipher(String input)
	{
		char[] arrayOfChar = input.toCharArray();
		int length = arrayOfChar.length;
		int i = 0;
		while (i < length)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 122;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 55;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 12;
					break;
			}
			arrayOfChar[i] = (char) (arrayOfChar[i] ^ key);
			i++;
		}
		return new String(arrayOfChar);
	}
}
