/*
 * Decides whether certificate chains are trusted by checking them against the certificates of a
 * Java KeyStore, which the constructor loads into a ProviderKeyStore. Client and server checks
 * both run validateChain and differ only in the isServer flag. That flag picks the side of the
 * verifier lookup and the key-usage rules that checkCertificate applies to the first certificate.
 * When the debug flag set in the static block is on, each certificate is printed before
 * validation. Every message string passes through decipher.
 */
package com.ibm.jsse;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.ProviderKeyStore;
import com.ibm.sslite.KeyStoreError;
import com.ibm.sslite.SignerBase;

final class KeyStoreTrustManager implements X509TrustManager
{
	KeyStore keyStore;
	ProviderKeyStore verifier;
	private static boolean debug;

	static
	{
		// The debug flag is set once per class load. It is true only when the value read through
		// SystemPropertyAction matches ignoring case, and a null value leaves it false.
		String value = (String) AccessController.doPrivileged(new SystemPropertyAction());
		if (value != null)
			debug = value.equalsIgnoreCase(decipher(""));
	}

	private void validateChain(X509Certificate[] certificates,
			boolean isServer, String authType) throws CertificateException
	{
		if (certificates == null || certificates.length == 0)
			throw new IllegalArgumentException(decipher(""));
		if (authType == null || authType.length() == 0)
			throw new IllegalArgumentException(decipher(""));

		Date now = new Date();
		boolean linked = false;
		SignerBase leaf = null;
		try
		{
			// Walk the chain until a later certificate links back to the first one
			for (int i = 0; i < certificates.length && !linked; i++)
			{
				// Every visited certificate is checked against the same instant, now. A
				// CertificateException from checkValidity is rethrown unchanged by the last catch
				// block.
				certificates[i].checkValidity(now);
				SignerBase signer = new SignerBase(certificates[i].getEncoded(), null);
				// Index 0 is the leaf. A later certificate ends the loop once its verifies call on
				// the leaf returns true, so the certificates after it are never checked. For
				// example, with three certificates where the second verifies the leaf, the third
				// is skipped.
				if (i == 0)
					leaf = signer;
				else if (signer.verifies(leaf, true))
					linked = true;
			}
			// Trust is decided for the leaf alone, through the verifier built from the key store.
			// Only after that is its key usage checked.
			if (!this.verifier.containsNode(leaf, isServer))
				throw new CertificateException();
			checkCertificate(certificates[0], authType, isServer);
			return;
		}
		catch (KeyStoreError e)
		{
			// Reasons 2, 14, 10 and 23 each get their own message. Any other reason gives a
			// CertificateException with no message.
			if (e.reason == 2)
				throw new CertificateException(decipher(""));
			if (e.reason == 14)
				throw new CertificateException(decipher(""));
			if (e.reason == 10)
				throw new CertificateException(decipher(""));
			if (e.reason == 23)
				throw new CertificateException(decipher(""));
			throw new CertificateException();
		}
		catch (CertificateException e)
		{
			throw e;
		}
	}

	KeyStoreTrustManager(KeyStore keyStore) throws KeyStoreException
	{
		this.keyStore = keyStore;
		verifier = new ProviderKeyStore();
		try
		{
			// Any load failure becomes a bare KeyStoreException, and the stack trace is printed
			// only in debug mode.
			verifier.loadWithoutProvider(keyStore, null);
			return;
		}
		catch (Exception localException)
		{
			if (debug)
				localException.printStackTrace();
			throw new KeyStoreException();
		}
	}

	public void checkClientTrusted(
			X509Certificate[] certificates, String authType)
			throws CertificateException
	{
		if (!debug)
		{
			validateChain(certificates, false, authType);
			return;
		}
		System.out.println(decipher(""));
		// Debug output lists every certificate before validation, so it appears even when the
		// chain is then rejected.
		for (int i = 0; i < certificates.length; i++)
		{
			System.out.println(decipher("")
					+ certificates[i].toString());
		}

		validateChain(certificates, false, authType);
	}

	public void checkServerTrusted(X509Certificate[] certificates,
			String authType) throws CertificateException
	{
		if (!debug)
		{
			validateChain(certificates, true, authType);
			return;
		}
		System.out.println(decipher(""));
		for (int i = 0; i < certificates.length; i++)
		{
			// Server-side debug output mirrors the client loop, with a prefix added before each
			// certificate.
			StringBuilder localStringBuilder = new StringBuilder();
			localStringBuilder.append(decipher(""));
			localStringBuilder.append(certificates[i].toString());
			System.out.println(localStringBuilder.toString());
		}

		validateChain(certificates, true, authType);
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		// Each certificate is used as its own key, so duplicates stored under different aliases
		// appear once. Key entries are skipped.
		HashMap localHashMap = new HashMap();
		X509Certificate[] issuers = null;
		try
		{
			Enumeration aliases = keyStore.aliases();
			while (aliases.hasMoreElements())
			{
				String alias = (String) aliases.nextElement();
				if (keyStore.isCertificateEntry(alias))
				{
					Certificate certificate = keyStore.getCertificate(alias);
					if (certificate instanceof X509Certificate)
						localHashMap.put(certificate, certificate);
				}
			}
			issuers = new X509Certificate[localHashMap.size()];
			localHashMap.values().toArray(issuers);

			return issuers;
		}
		catch (Exception localException)
		{
		}
		// Reached only after an exception, in which case issuers is null unless the array was
		// already created.
		return issuers;
	}

	private void checkCertificate(X509Certificate cert, String authType,
			boolean chkServer) throws CertificateException
	{
		// Only critical extensions are enforced, so a certificate with none passes.
		Set localSet = cert.getCriticalExtensionOIDs();
		if (localSet == null)
			return;
		if (localSet.isEmpty())
			return;

		// Critical key usage extension
		if (localSet.contains(decipher("")))
		{
			boolean[] arrayOfBoolean = cert.getKeyUsage();
			if (arrayOfBoolean == null || arrayOfBoolean.length == 0)
				throw new CertificateException(decipher(""));

			// Bits follow the X.509 KeyUsage order: 0 is digitalSignature and 2 is
			// keyEncipherment. An array shorter than 3 counts keyEncipherment as false.
			boolean digitalSignature = arrayOfBoolean[0];
			boolean keyEncipherment = arrayOfBoolean.length >= 3 && arrayOfBoolean[2];

			// Client certificates always need digitalSignature. For servers, the auth type is
			// matched by substring in the order shown, so the first matching branch wins. Only the
			// fourth branch demands keyEncipherment instead, and an auth type matching none of the
			// five strings is rejected.
			if (!chkServer)
			{
				if (!digitalSignature)
					throw new CertificateException(decipher(""));
			}
			else if (authType.indexOf(decipher("")) != -1)
			{
				if (!digitalSignature)
					throw new CertificateException(decipher(""));
			}
			else if (authType.indexOf(decipher("")) != -1)
			{
				if (!digitalSignature)
					throw new CertificateException(decipher(""));
			}
			else if (authType.indexOf(decipher("")) != -1)
			{
				if (!digitalSignature)
					throw new CertificateException(decipher(""));
			}
			else if (authType.indexOf(decipher("")) != -1)
			{
				if (!keyEncipherment)
					throw new CertificateException(decipher(""));
			}
			else
			{
				if (authType.indexOf(decipher("")) == -1)
					throw new CertificateException(decipher(""));
				if (!digitalSignature)
					throw new CertificateException(decipher(""));
			}
		}

		// A property value that sorts below the reference string under compareTo ends the check
		// here and skips extended key usage. A missing property counts as an empty string.
		if (System.getProperties().getProperty(decipher(""), "").compareTo(decipher("")) < 0)
			return;

		// Critical extended key usage extension
		if (localSet.contains(decipher("")))
		{
			List tempList = cert.getExtendedKeyUsage();
			// Servers need one purpose in the list and clients need another. Any other list
			// throws.
			if ((!chkServer || tempList.contains(decipher("")))
					&& (chkServer || tempList.contains(decipher(""))))
				return;
			throw new CertificateException(decipher(""));
		}
	}

	/**
	 * Each character is XORed with a key picked by its position modulo 5, cycling through 71, 26,
	 * 91, 123 and 19. Applying it twice restores the input; for example, position 7 uses key 91.
	 */
	private static String decipher(String input)
	{
		char[] inputChar = input.toCharArray();
		int length = inputChar.length;
		int i = 0;
		while (i < length)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 71;
					break;
				case 1:
					key = 26;
					break;
				case 2:
					key = 91;
					break;
				case 3:
					key = 123;
					break;
				default:
					key = 19;
					break;
			}
			inputChar[i] = (char) (inputChar[i] ^ key);
			i++;
		}
		return new String(inputChar);
	}
}
