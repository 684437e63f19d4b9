/*
 * Connects an X509KeyManager, an X509TrustManager and a SecureRandom to the ObjectStore lookups
 * the SSL engine calls. Engine-side chains are linked SignerBase nodes: toX509Chain and
 * toCertificateArray turn them into certificate arrays, and chainForAlias builds a node from a key
 * manager alias. The find methods fetch aliases and convert them, containsNode runs a chain
 * through the trust manager, and encodeTable packs the trusted issuers into a fresh store's table.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.ObjectStore;
import com.ibm.sslite.SignerBase;

final class KeyTrustContext extends ObjectStore
{
   /**
    * Each of the three may be null; every public method checks the one it uses before calling it.
    */
   private X509KeyManager keyManager;
   private X509TrustManager trustManager;
   private SecureRandom random;

   KeyTrustContext(X509KeyManager keyManager, X509TrustManager trustManager, SecureRandom random)
   {
      this.keyManager = keyManager;
      this.trustManager = trustManager;
      this.random = random;
   }

   X509Certificate[] toX509Chain(SignerBase chain)
   {
      if (chain == null)
         return null;

      // Counts nodes from the head until next() is null or a node links to itself: A→B→C→null
      // gives 3, and A→B with B linking to B gives 2.
      int len = 1;

      // Look for an end node; a node that links to itself also ends the chain
      SignerBase node = chain;
      for (;;)
      {
         SignerBase tempNode = node.next();
         if (tempNode == null)
            break;
         if (node == tempNode)
            break;
         node = tempNode;
         len++;
      }

      X509Certificate[] certs = new X509Certificate[len];

      try
      {
         // One factory parses each node's encoding in order; the loop stops after len nodes, so a
         // self-linked tail is not read again, and any failure discards the whole array.
         CertificateFactory factory = CertificateFactory.getInstance(decodeString(""));
         for (int i = 0; i < len; i++)
         {
            certs[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(chain.getEncoded()));
            chain = chain.next();
         }
      }
      catch (Exception ex)
      {
         return null;
      }

      return certs;
   }

   /**
    * Unlike toX509Chain, this gets a factory per node and catches only CertificateException, so
    * other exceptions reach the caller.
    */
   static Certificate[] toCertificateArray(SignerBase chain)
   {
      if (chain == null)
         return null;

      int len = 1;

      // Look for an end node; a node that links to itself also ends the chain
      SignerBase node = chain;
      for (;;)
      {
         SignerBase tempNode = node.next();
         if (tempNode == null)
            break;
         if (node == tempNode)
            break;
         node = tempNode;
         len++;
      }

      Certificate[] certs = new Certificate[len];

      try
      {
         for (int i = 0; i < len; i++)
         {
            certs[i] = (X509Certificate) CertificateFactory.getInstance(decodeString("")).generateCertificate(new ByteArrayInputStream(chain.getEncoded()));
            chain = chain.next();
         }
      }
      catch (CertificateException ex)
      {
         return null;
      }

      return certs;
   }

   /**
    * Returns null when the alias has no chain, no key, a key in an unexpected encoding format, or
    * a certificate that fails to verify.
    */
   SignerBase chainForAlias(String alias)
   {
      SignerBase newChain = null;
      X509Certificate[] certs = keyManager.getCertificateChain(alias);
      PrivateKey pk = keyManager.getPrivateKey(alias);
      try
      {
         if (certs == null || pk == null || !pk.getFormat().equals(decodeString("")))
            return null;

         for (int i = 0; i < certs.length; i++)
         {
            // The first certificate carries the private key
            if (i == 0)
            {
               newChain = new SignerBase(certs[0].getEncoded(), pk.getEncoded(), null);
               continue;
            }

            // Later certificates get no key; each must pass verifies against the head node, or the
            // whole alias is rejected.
            SignerBase nextNode = new SignerBase(certs[i].getEncoded(), null);
            if (nextNode.verifies(newChain, false) == false)
               return null;
         }
      }
      catch (Exception ex)
      {
         return null;
      }

      return newChain;
   }

   // Return len random bytes, or null without a random source.
   public byte[] lookupBytes(int len)
   {
      if (random == null)
         return null;
      // A len of 0 yields an empty array; a negative len throws NegativeArraySizeException.
      byte[] bytes = new byte[len];
      random.nextBytes(bytes);
      return bytes;
   }

   // Collect the chains of all aliases for the key type.
   // If there aren't any matching chains, return null.
   public SignerBase[] findByTag(byte[] serverTag, int serverTagOff, int serverTagSize, int keyType, boolean server)
   {
      if (keyManager == null)
         return null;

      // Translate from SSL key type to Java
      String js_keyType = (keyType == 1) ? decodeString("") : decodeString("");

      String aliases[] = server ? keyManager.getServerAliases(js_keyType, null) : keyManager.getClientAliases(js_keyType, null);
      if (aliases == null)
         return null;

      // Successful chains are packed at the front: for aliases a, b, c where b fails, a fills slot
      // 0, b's null lands in slot 1, and c then overwrites slot 1, leaving 2 matches.
      SignerBase chains[] = new SignerBase[aliases.length];
      int numMatches = 0;
      for (int i = 0; i < aliases.length; i++)
         if ((chains[numMatches] = chainForAlias(aliases[i])) != null)
            numMatches++;

      if (numMatches == 0)
         return null;

      // If numMatches equals the length of chains array just return it.
      if (numMatches != aliases.length)
      {
         SignerBase trimmedChains[] = new SignerBase[numMatches];
         System.arraycopy(chains, 0, trimmedChains, 0, numMatches);
         chains = trimmedChains;
      }
      return chains;
   }

   // Find the first matching alias with the simple choose() method
   public SignerBase findFirstByKind(int keyType, boolean flag, boolean server)
   {
      if (keyManager == null)
         return null;
      // Translate from SSL key type to Java
      String js_keyType = (keyType == 1) ? decodeString("") : decodeString("");

      String js_certType = (keyType == 1) ? decodeString("") : decodeString("");

      String[] certTypes = { js_certType };

      // The server side asks with only the key type; the client side passes the single certificate
      // type, and neither passes issuers or a socket.
      String alias = server ? keyManager.chooseServerAlias(js_keyType, null, null) : keyManager.chooseClientAlias(certTypes, null, null);

      return chainForAlias(alias);
   }

   public boolean containsNode(SignerBase chain, boolean server)
   {
      if (trustManager == null)
         return false;

      // A chain that toX509Chain cannot convert is passed on as null; any exception from the trust
      // check, rejection included, makes the answer false.
      X509Certificate[] certs = toX509Chain(chain);
      try
      {
         // the engine passes server for this side being the server: the chain is then a client's
         if (!server)
            trustManager.checkServerTrusted(certs, decodeString(""));
         else
            trustManager.checkClientTrusted(certs, decodeString(""));
      }
      catch (Exception ex)
      {
         return false;
      }
      return true;
   }

   public byte[] encodeTable()
   {
      if (trustManager == null)
         return null;
      // Each accepted issuer is wrapped in a node, passed through findChild on a fresh store and
      // given flag value 1, and the store's table is then encoded.
      X509Certificate[] certs = trustManager.getAcceptedIssuers();
      ObjectStore trustedNodes = new ObjectStore();
      for (int i = 0; i < certs.length; i++)
      {
         try
         {
            SignerBase trustedNode = new SignerBase(certs[i].getEncoded(), null);
            trustedNode = trustedNodes.findChild(trustedNode, null);
            trustedNodes.setNodeFlags(trustedNode, 1);
         }
         catch (Exception ex)
         {
            // Issuers that cannot be converted are skipped
         }
      }

      return trustedNodes.encodeTable();
   }

   /**
    * Same position-based XOR as in KeyManagerFactoryImpl but with different keys: index 6 uses 6 %
    * 5 = 1 and key 22, so constants here only decode with this method.
    */
   private static String decodeString(String str)
   {
      char[] strbytes = str.toCharArray();
      final int length = strbytes.length;

      for (int i = 0; i < length; i++)
      {
         int toxor;
         switch (i % 5)
         {
         case 0:
            toxor = 61;
            break;
         case 1:
            toxor = 22;
            break;
         case 2:
            toxor = 72;
            break;
         case 3:
            toxor = 35;
            break;
         default:
            toxor = 13;
         }
         strbytes[i] ^= toxor;
      }
      return new String(strbytes);
   }
}
