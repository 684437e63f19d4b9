/*
 * Presents a java.security.KeyStore as an ObjectStore. open walks the keystore's aliases and turns
 * each recoverable key entry into a signer node; certificate-only entries become child nodes found
 * or added through findChild. toKeyStore goes the other way: it builds a fresh keystore of the
 * held keystore's type from the nodes and keeps it as the new keyStore. It calls
 * keyStore.getType(), so a keystore must already be held, normally set by open. Library exceptions
 * are mapped to KeyStoreError reason codes.
 */
package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

public class ProviderKeyStore extends ObjectStore {
	KeyStore keyStore;
	String providerName;
	static long startTime = System.currentTimeMillis();

/**
 * Returns null when the password is null or the key can't be recovered, and open then skips that
 * entry. Keystore failures become reason 2 and a missing algorithm becomes reason 23.
 */
PrivateKey getPrivateKey(String alias,String password) {
	try {
		if (password != null) {
			return (PrivateKey)keyStore.getKey(alias, password.toCharArray());
		}
		return null;
	} catch (UnrecoverableKeyException e) {
		return null;
	} catch (KeyStoreException e) {
		throw new KeyStoreError(KeyStoreError.ERROR_CODE_2);
	} catch (NoSuchAlgorithmException e) {
		throw new KeyStoreError(KeyStoreError.ERROR_CODE_23);
	}
}
public synchronized void open(KeyStore keyStore, String storePassword, String providerName) throws KeyStoreError {
	byte[] chain, key_bytes=null;
	Key pkey;
	String label,password,fmt;
	PrivateKey private_key;
	SignerBase node;
	Certificate certificates[];
	Enumeration e;
	Provider provider;
	int i;

	this.storePassword=storePassword;
	try {
		nodeCount=0;
		this.providerName=providerName;
		// A name that isn't registered is treated as a class name, instantiated and added as a
		// provider. If that fails, the generic catch below turns it into reason 1.
		if (providerName != null) {
			provider = Security.getProvider(providerName);
			if (provider == null) {
				provider=(Provider)Class.forName(providerName).newInstance();
				Security.addProvider(provider);
			}
		}
		this.keyStore=keyStore;
		for (e=keyStore.aliases();e.hasMoreElements();) {
			label=(String)e.nextElement();
			if (keyStore.isKeyEntry(label)) {
				// The key password comes from getName(label,true) and is kept on the node as
				// keyPassword.
				private_key=getPrivateKey(label,password=getName(label,true));
				if (private_key == null)
					continue;
				certificates=keyStore.getCertificateChain(label);
				chain=null;
				if (certificates != null)
					chain=certificates[0].getEncoded();
				// without a provider only keys in one of two encodings are accepted
				if ((providerName != null) ||
					((pkey=private_key) == null) ||
					(((fmt=pkey.getFormat().toUpperCase()).equals(decode(""))) ||
					(fmt.equals(decode("")))))
					if (providerName == null) {
						if (private_key != null)
							key_bytes=private_key.getEncoded();
						node=new SignerBase(chain,key_bytes,null);
					}
					else
						node=new PrivateKeySigner(chain,null,private_key);
				else
					continue;
				// Flag 4 means the key came with a certificate chain, and flag 8 means it did not.
				node.flags=((certificates != null) ? 4 : 8);
				// The existing nodes are scanned from last to first. If an equal node is found,
				// the new node takes its slot, and toKeyStore later exports it as both a key entry
				// and a certificate entry.
				for (i=nodeCount;--i >= 0;)
					if (node.matches(nodes[i]))
						break;
				if (i < 0)
					addNode(node);
				else {
					// replace the equal node, keeping its label as alias
					node.flags |= 1;
					node.alias=nodes[i].label;
					nodes[i]=node;
				}
				node.store=this;
				node.label=label;
				node.keyPassword=password;
				if (certificates == null)
					continue;
				// The loop stops before index 0, because certificates[0] is already the node's own
				// encoding. Entries 1 onward are added as children.
				for (i=certificates.length; --i > 0;)
					findChild(new SignerBase(certificates[i].getEncoded(),null),null);
			}
			else {
				// Flag 1 makes toKeyStore export this node as a certificate entry.
				node=findChild(new SignerBase(keyStore.getCertificate(label).getEncoded(),null),label);
				node.flags |= 1;
			}
			// The loop body runs at most once, and a label that is already set is kept.
			while (node.label == null)
				node.label = label;
		}
	}
	catch (KeyStoreException ke) {
		throw new KeyStoreError(KeyStoreError.ERROR_CODE_2);
	} catch (KeyStoreError ke) {
		// The error is rethrown as it is, so reason 2 or 23 from getPrivateKey is not replaced by
		// reason 1.
		ke.printStackTrace();
		throw ke;
	} catch (Exception ex) {
		ex.printStackTrace();
		throw new KeyStoreError(KeyStoreError.ERROR_CODE_1);
	}
}
public synchronized void loadWithoutProvider(KeyStore keyStore, String storePassword) throws KeyStoreError {
	open(keyStore,storePassword,null);
}
/**
 * Nodes are written from last to first. A disallowed flag or any exception ends in reason 1 and
 * leaves the held keyStore unchanged.
 */
public synchronized KeyStore toKeyStore(String storePassword) throws KeyStoreError {
	int i,j,flags,count;
	byte[] key;
	CertificateFactory cf;
	KeyStore ks;  // assigned to keyStore on success
	Certificate certs[];
	SignerBase node,cert;
	SslPrivateKey privateKey;
	char[] buffer;
	long timeNow=System.currentTimeMillis();
	String alias;

	this.storePassword=storePassword;
	try {
		ks=KeyStore.getInstance(keyStore.getType());
		ks.load(null,storePassword.toCharArray());
		cf=CertificateFactory.getInstance(decode(""));
		for (i=nodeCount;--i >= 0;) {
			node=nodes[i];
			flags=node.flags;
			// only nodes flagged with 1, 4 and 8 can be exported
			if ((flags & ~0xd) != 0) {
				// Setting ks to null makes the check after the loop throw reason 1.
				ks=null;
				break;
			}
			if (node.label == null)
				alias=new StringBuffer(Long.toString(timeNow++,36)).toString();
			else
				alias=node.label;
			if ((flags & 0xc) != 0) {
				certs=null;
				if ((flags & 4) != 0) {
					// count the chain up to a self-linked or missing issuer
					for (count=1,cert=node;(cert.next != cert) && ((cert=cert.next) != null);)
						count++;
					certs=new Certificate[count];
					cert=node;
					j=0;
					do {
						// The do-while walks the same next links for exactly count certificates.
						certs[j]=cf.generateCertificate(new ByteArrayInputStream(cert.encoded));
						cert=cert.next;
					} while (++j < count);
				}
				key=node.getEncodedKey();
				privateKey=new SslPrivateKey(this,key,node.mode);
				buffer=getName(node.label,false).toCharArray();
				// A flag-8 node has no chain, so an empty certificate array is passed instead.
				ks.setKeyEntry(alias,privateKey,buffer,(certs == null) ? new Certificate[0] : certs);
			}
			if ((flags & 1) == 0)
				continue;
			if ((flags & 4) != 0)
				if (node.alias == null)
					alias=new StringBuffer(alias).append(decode("")).toString();
				else
					alias=node.alias;
			ks.setCertificateEntry(alias,cf.generateCertificate(new ByteArrayInputStream(node.encoded)));
		}
	} catch (Exception ce) {
		ks=null; // fall through to error exception
	}

	if (ks == null)
		throw new KeyStoreError(KeyStoreError.ERROR_CODE_1);
	this.keyStore=ks;
	return ks;
}
public SignerBase findMatching(Criteria ss,boolean autoCreate) throws KeyStoreError {
	// Nodes are never created on request in this store; asking for creation throws reason 1.
	if (autoCreate)
		throw new KeyStoreError(KeyStoreError.ERROR_CODE_1);
	return super.findMatching(ss,false);
}
public void putSlot(String name, byte[] encoding, byte[] password) {
	throw new KeyStoreError(KeyStoreError.ERROR_CODE_1);
}
private static String decode(String s) {
	char[] chars=s.toCharArray();
	int i=0;

	// XOR each character with a repeating five-value key
	for (; i < chars.length; ++i) {
		switch (i % 5) {
			case 0: chars[i]^=46; break;
			case 1: chars[i]^=57; break;
			case 2: chars[i]^=50; break;
			case 3: chars[i]^=15; break;
			default: chars[i]^=89;
		}
	}
	return new String(chars);
}
}
