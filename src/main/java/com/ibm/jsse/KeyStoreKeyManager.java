/*
 * Answers X509KeyManager queries for aliases, certificate chains and private keys directly from a
 * java.security.KeyStore, recovering keys with the password given at construction. Each
 * constructor also loads the same key store into an sslite ProviderKeyStore held in sslStore, and
 * turns its KeyStoreError reasons into standard checked exceptions. The alias, chain and key
 * methods never read sslStore. Client and server alias lookups share getAliases, and the choose
 * methods take the first alias it returns, which follows HashMap iteration order rather than key
 * store order. Lookup failures come back as null or empty results, never as exceptions.
 */
package com.ibm.jsse;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

import javax.net.ssl.X509KeyManager;

final class KeyStoreKeyManager implements X509KeyManager {
   com.ibm.sslite.ProviderKeyStore sslStore;
   private KeyStore	    keyStore;
   /**
    * Passed to keyStore.getKey for every alias. A null value is handed to sslStore as an empty
    * string but to getKey unchanged.
    */
   private char[]	    password;

   /**
    * Loads the store into sslStore without naming a provider.
    */
   KeyStoreKeyManager(KeyStore keystore, char[] password)
	   throws KeyStoreException, NoSuchAlgorithmException,
		  UnrecoverableKeyException {
      keyStore = keystore;
      this.password = password;
      sslStore = new com.ibm.sslite.ProviderKeyStore();
      try {
	 String storePassword = (password == null ? "" : new String(password));
	 sslStore.loadWithoutProvider(keystore, storePassword);
	 com.ibm.sslite.SignerBase[] nodes = sslStore.filterByFlags(com.ibm.sslite.ObjectStore.FLAG_ALL);
	 for (int i = 0; i < nodes.length; i++) {
	    // Entries without flag 0x4 get their flags cleared
	    if ((sslStore.getNodeFlags(nodes[i]) & 0x4) == 0)
	       sslStore.setNodeFlags(nodes[i], 0);
	 }
      } catch (com.ibm.sslite.KeyStoreError e) {
	 // Only reasons 3 and 23 get specific exception types. Every other reason becomes a plain
	 // KeyStoreException, and the original error is not attached.
	 if (e.reason == 3)
	    throw new UnrecoverableKeyException();
	 if (e.reason == 23)
	    throw new NoSuchAlgorithmException();
	 throw new KeyStoreException();
      }
   }

   /**
    * Same as the other constructor, except that sslStore is opened with the named certificate
    * provider.
    */
   KeyStoreKeyManager(KeyStore keystore, char[] password,
		      String certProvider)
	   throws KeyStoreException, NoSuchAlgorithmException,
		  UnrecoverableKeyException {
      keyStore = keystore;
      this.password = password;
      sslStore = new com.ibm.sslite.ProviderKeyStore();
      try {
	 String storePassword = (password == null ? "" : new String(password));
	 sslStore.open(keystore, storePassword, certProvider);
	 com.ibm.sslite.SignerBase[] nodes = sslStore.filterByFlags(com.ibm.sslite.ObjectStore.FLAG_ALL);
	 for (int i = 0; i < nodes.length; i++) {
	    // Entries without flag 0x4 get their flags cleared
	    if ((sslStore.getNodeFlags(nodes[i]) & 0x4) == 0)
	       sslStore.setNodeFlags(nodes[i], 0);
	 }
      } catch (com.ibm.sslite.KeyStoreError e) {
	 if (e.reason == 3)
	    throw new UnrecoverableKeyException();
	 if (e.reason == 23)
	    throw new NoSuchAlgorithmException();
	 throw new KeyStoreException();
      }
   }

   public String[] getClientAliases(String keyType, Principal[] issuers) {
      return getAliases(keyType, issuers, false);
   }

   /**
    * An alias qualifies when it is a key entry with a non-empty chain whose leaf is an
    * X509Certificate. The leaf's public key algorithm must equal keyType exactly, with case
    * counting. With issuers given, some certificate in the chain must also have a matching issuer
    * DN. A null keyType throws a NullPointerException at the first such alias, and the catch turns
    * that into an empty result.
    */
   private String[] getAliases(String keyType, Principal[] issuers,
			       boolean forServer) {
      // A null issuers array is treated like an empty one, so no issuer filter is applied.
      int issuerCount = issuers == null ? 0 : issuers.length;
      HashMap hashmap = new HashMap();
      try {
	 Enumeration enumeration = keyStore.aliases();
	 nextAlias:
	 while (enumeration.hasMoreElements()) {
	    String alias = (String) enumeration.nextElement();
	    if (!keyStore.isKeyEntry(alias))
	       continue;
	    Certificate[] certificates = keyStore.getCertificateChain(alias);
	    if (certificates == null || certificates.length == 0
		|| !(certificates[0] instanceof X509Certificate))
	       continue;
	    if (!keyType.equals(((X509Certificate) certificates[0])
				   .getPublicKey().getAlgorithm()))
	       continue;
	    if (issuerCount == 0) {
	       hashmap.put(alias, alias);
	       continue;
	    }
	    // Accept the alias if any certificate in its chain was issued by one of the issuers
	    for (int certIndex = 0; certIndex < certificates.length; certIndex++) {
	       // A non-X509 certificate met before any match rejects the whole alias.
	       if (!(certificates[certIndex] instanceof X509Certificate))
		  continue nextAlias;
	       Principal principal
		  = ((X509Certificate) certificates[certIndex]).getIssuerDN();
	       for (int issuerIndex = 0; issuerIndex < issuerCount; issuerIndex++) {
		  // For example, take the chain [leaf issued by CA1, CA1 issued by Root] with issuers
		  // [Root]. The leaf fails, but index 1 matches, so the alias is kept.
		  if (principal.equals(issuers[issuerIndex])) {
		     hashmap.put(alias, alias);
		     continue nextAlias;
		  }
	       }
	    }
	 }
      } catch (Exception exception) {
	 // Return whatever aliases were collected before the failure
      }
      return (String[]) hashmap.values().toArray(new String[hashmap.size()]);
   }

   /**
    * Key types are tried in the order given. With {"EC","RSA"} and no EC alias, the first RSA
    * alias is returned.
    */
   public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
				   Socket socket) {
      if (keyTypes == null)
	 return null;
      for (int i = 0; i < keyTypes.length; i++) {
	 String[] strings = getClientAliases(keyTypes[i], issuers);
	 if (strings != null && strings.length > 0)
	    return strings[0];
      }
      return null;
   }

   public String[] getServerAliases(String keyType, Principal[] issuers) {
      // A null keyType gives null here, while the client path reaches getAliases and gets an empty
      // array or a partial one.
      return keyType == null ? null : getAliases(keyType, issuers, true);
   }

   public String chooseServerAlias(String keyType, Principal[] issuers,
				   Socket socket) {
      if (keyType == null)
	 return null;
      String[] strings = getServerAliases(keyType, issuers);
      if (strings == null)
	 return null;
      if (strings.length <= 0)
	 return null;
      return strings[0];
   }

   public X509Certificate[] getCertificateChain(String alias) {
      if (alias == null)
	 return null;
      try {
	 if (!keyStore.isKeyEntry(alias))
	    return null;
	 Certificate[] certificates = keyStore.getCertificateChain(alias);
	 if (certificates == null)
	    return null;
	 if (certificates.length <= 0)
	    return null;
	 if (!(certificates[0] instanceof X509Certificate))
	    return null;
	 // The copy gives callers a real X509Certificate[]. If a later element is not an
	 // X509Certificate, arraycopy throws ArrayStoreException, and the method returns null.
	 if (!(certificates instanceof X509Certificate[])) {
	    X509Certificate[] x509certificates
	       = new X509Certificate[certificates.length];
	    System.arraycopy(certificates, 0, x509certificates, 0,
			     certificates.length);
	    certificates = x509certificates;
	 }
	 return (X509Certificate[]) certificates;
      } catch (Exception exception) {
	 // Unreadable or mistyped chain is treated as absent
      }
      return null;
   }

   public PrivateKey getPrivateKey(String alias) {
      if (alias == null)
	 return null;
      try {
	 // A wrong password, a missing key or a key that is not a PrivateKey all end in null.
	 return (PrivateKey) keyStore.getKey(alias, password);
      } catch (Exception exception) {
	 return null;
      }
   }
}
