/*
 * Runs as a PrivilegedAction whose run returns one java.security.Security property, or null when
 * that property is unset. The property name is held encoded and decoded again on each call to run.
 */
package com.ibm.net.ssl;

import java.security.PrivilegedAction;
import java.security.Security;

/*
 * Reads a security property.
 */
class SecurityPropertyReader implements PrivilegedAction
{
  SecurityPropertyReader () {
  }

  public Object run () {
    return  Security.getProperty (SecurityPropertyReader.decode (""));
  }
  /**
   * Applies the shared five-step XOR scheme with this class's own keys. Applying it twice restores
   * the input, and output length always matches input length.
   */
  private static String decode(String encodedString) {
  char []encodedChar =  (encodedString.toCharArray());
  int iLoopCnt = 0;
  while (iLoopCnt < encodedChar.length) {
  //Decoding string in the loop, each character XORed with a key chosen by its position
    if (iLoopCnt % 5 == 0) {
      encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x1D );
    } else if (iLoopCnt % 5 == 1) {
      encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x34 );
    } else if (iLoopCnt % 5 == 2) {
      encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x49 );
    } else if (iLoopCnt % 5 == 3) {
      encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x69 );
    } else {
      encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x65 );
    }
    iLoopCnt++;
  }
    return new String(encodedChar);
  }
}
