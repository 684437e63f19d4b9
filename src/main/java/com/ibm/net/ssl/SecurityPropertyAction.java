/*
 * Runs as a PrivilegedAction whose run returns one java.security.Security property, or null when
 * that property is unset. The property name is kept encoded and decoded on every call to run.
 */
package com.ibm.net.ssl;

import java.security.PrivilegedAction;
import java.security.Security;

/*
 * Reads a security property.
 */
class SecurityPropertyAction implements PrivilegedAction
{
  SecurityPropertyAction () {
  }

  public Object run () {
    return  Security.getProperty (SecurityPropertyAction.decode (""));
  }
  /**
   * Uses the same position-keyed XOR scheme as the package's other decoders but with its own
   * five-key cycle. Output length always matches input length.
   */
  private static String decode(String encodedString) {
  char []encodedChar =  (encodedString.toCharArray());
  int iLoopCnt = 0;
  while (iLoopCnt < encodedChar.length) {
  //Decoding string in the loop, each character XORed with a key chosen by its position
    if (iLoopCnt % 5 == 0) {
      encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x2E );
    } else if (iLoopCnt % 5 == 1) {
      encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x24 );
    } else if (iLoopCnt % 5 == 2) {
      encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x7A );
    } else if (iLoopCnt % 5 == 3) {
      encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x3E );
    } else {
      encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x2E );
    }
    iLoopCnt++;
  }
    return new String(encodedChar);
  }
}
