/*
 * Reads one system property as a PrivilegedAction, for use with AccessController.doPrivileged.
 * decode builds the property name on each call, and the result is null when that property is
 * unset.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class SystemPropertyLookup implements PrivilegedAction {
   public Object run() {
      return System.getProperties().getProperty(decode(""));
   }

   // XORs each character with a repeating five-value key
   private static String decode(String s) {
      char[] ac = s.toCharArray();
      int index = 0;
      while (index < ac.length) {
	 int key;
	 // For example, index 7 gives 7 % 5 = 2, which uses 117. Since XOR undoes itself, decoding a
	 // result again restores the input.
	 switch (index % 5) {
	 case 0:
	    key = 65;
	    break;
	 case 1:
	    key = 17;
	    break;
	 case 2:
	    key = 117;
	    break;
	 case 3:
	    key = 46;
	    break;
	 default:
	    key = 57;
	    break;
	 }
	 ac[index] = (char) (ac[index] ^ key);
	 index++;
      }
      return new String(ac);
   }
}
