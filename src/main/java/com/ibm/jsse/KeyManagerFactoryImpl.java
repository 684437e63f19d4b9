/*
 * Builds a single X509 key manager from a KeyStore and hands it out through the key manager
 * factory interface. Both engineInit variants go through loadKeyStore, which either uses the
 * supplied store directly or, when none is given, locates, types and loads one from system
 * properties and fallback files. The manager is kept in one field that engineGetKeyManagers
 * returns, so an init call must come first. A debug flag fixed at class load gates all diagnostic
 * printing.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

/**
 * Creates the actual KeyManager objects for use with the SSL layer.
 */
public final class KeyManagerFactoryImpl extends KeyManagerFactorySpi {
    private static boolean debug;
    static {
        // doPrivileged runs SystemPropertyReader with this class's own permissions rather than
        // those of its callers.
        String s = ((String) AccessController.doPrivileged(new SystemPropertyReader()));
        // Debug output is switched on only when the read value equals the decoded constant,
        // ignoring case; otherwise the flag stays false.
        if (AbstractSslContext.enabled || s != null) 
                debug = s.equalsIgnoreCase(decodeString(""));
    }

    private X509KeyManager keyManager;

    /**
     * Passes a null alias, so loadKeyStore uses the two-argument KeyStoreKeyManager constructor; a
     * null keystore switches to the property-based lookup and ignores the password given here.
     */
    protected void engineInit(KeyStore keystore, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        loadKeyStore(keystore, password, null);
    }

    /**
     * Load a KeyStore and initialize the KeyManager from the given parameters.
     * 
     * @param parms
     *            A KeyManagerParams object containing the relevant parameters.
     */
    protected void engineInit(ManagerFactoryParameters parms) throws InvalidAlgorithmParameterException {
        // Only KeyManagerParams are accepted: null is rejected with a decoded message, any other
        // type with no message.
        if (parms == null) {
            throw new InvalidAlgorithmParameterException(decodeString(""));
        }
        if (!(parms instanceof KeyManagerParams)) {
            throw new InvalidAlgorithmParameterException();
        }

        KeyManagerParams kmp = (KeyManagerParams) parms;
        String alias = kmp.getAlias();
        KeyStore ks = kmp.getKeyStore();
        char[] pw = kmp.getPassword();
        // Every failure, including the RuntimeException raised on the property path, is rethrown
        // as InvalidAlgorithmParameterException carrying only the original message, not the cause.
        try {
            loadKeyStore(ks, pw, alias);
        } catch (Exception ex) {
            throw new InvalidAlgorithmParameterException(ex.getMessage());
        }

        if (KeyManagerFactoryImpl.debug)
            System.out.println(decodeString("") + alias);

    }

    /**
     * Create the array of KeyManager objects to refer to our key manager.
     */
    protected KeyManager[] engineGetKeyManagers() {
        // Always a one-element array; the element is null until an engineInit call has stored a
        // manager.
        KeyManager[] km = new KeyManager[1];
        km[0] = keyManager;
        return km;
    }

    // Build the key manager from the given KeyStore or, if none is given,
    // from a KeyStore located through system properties.
    // The provider name, if non-null, is passed on to the key manager.
    private void loadKeyStore(KeyStore keystore, char[] password, String certProvider) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        if (keystore == null) {
            try {
                String defFileSep = File.separator;
                String defKeyStorePwd = decodeString("");

                // Keystore file location; when not set, two fallback locations are tried
                String keystoreLoc = System.getProperties().getProperty(decodeString(""), "");
                // With no location set, two candidate files are built from a property value plus
                // three decoded path segments; the first that exists is used, otherwise the
                // location stays empty.
                if (keystoreLoc.length() == 0) {
                    keystoreLoc = "";

                    File lib =  new File(System.getProperties().getProperty(decodeString("")) +
                    				defFileSep +
                                    decodeString("") +
                                        defFileSep + 
                                        decodeString("") +
                                        defFileSep + 
                                        decodeString("")) ;
                    if (lib.exists())
                    	keystoreLoc = lib.getPath();	
                        
                    else {
                    	 lib =  new File(System.getProperties().getProperty(decodeString("")) +
                    				defFileSep +    
                                    decodeString("") +
                                    defFileSep + 
                                    decodeString("") +
                                    defFileSep + 
                                    decodeString(""));
                    	 if (lib.exists())
                        	keystoreLoc = lib.getPath();
                    	 }
                }

                // Keystore type, defaulting to the platform default type
                String keystoreType = System.getProperties().getProperty(decodeString(""), KeyStore.getDefaultType());

                // Keystore password
                String keystorePwdString = System.getProperties().getProperty(decodeString(""), defKeyStorePwd);

                if (KeyManagerFactoryImpl.debug) 
                    {
                      System.out.println(decodeString("") + keystoreLoc);
                      System.out.println(decodeString("") + keystoreType);
                    }

                // An empty location gives a null stream, and KeyStore.load with a null stream
                // creates an empty keystore instead of reading one.
                FileInputStream ksStream = (keystoreLoc.length() != 0) ? new FileInputStream(keystoreLoc) : null;
                // Because the type property defaults to KeyStore.getDefaultType(), the fallback
                // type below is reached only when that property is set to an empty value.
                if (keystoreType.length() != 0) {
                    if (KeyManagerFactoryImpl.debug)
                        System.out.println(decodeString(""));
                    keystore = KeyStore.getInstance(keystoreType);
                } else {
                    if (KeyManagerFactoryImpl.debug)
                        System.out.println(decodeString(""));
                    keystore = KeyStore.getInstance(decodeString(""));
                }
                // An empty password string becomes null, and the same array is used to load the
                // store and is passed to the manager.
                char[] keystorePwd = keystorePwdString.length() != 0 ? keystorePwdString.toCharArray() : null;
                keystore.load(ksStream, keystorePwd);
                if (KeyManagerFactoryImpl.debug) System.out.println(decodeString(""));
                this.keyManager = (certProvider == null) ?

                new KeyStoreKeyManager(keystore, keystorePwd) : new KeyStoreKeyManager(keystore, keystorePwd, certProvider);

                if (ksStream != null) ksStream.close();
            } catch (Exception ex) {
                if (KeyManagerFactoryImpl.debug) System.out.println(ex.getMessage());
                // Each failure is rethrown unchecked with a decoded prefix before the message, so
                // it escapes the checked exceptions this method declares.
                throw new RuntimeException(decodeString("") + ex.getMessage());
            }
        } else {
            // A supplied keystore is used as is, with the caller's password and optional provider
            // name.
            this.keyManager = (certProvider == null) ? new KeyStoreKeyManager(keystore, password) : new KeyStoreKeyManager(keystore, password, certProvider);
        }
    }

    /**
     * Each character is XORed with one of five keys picked by its index modulo 5, so index 7 uses
     * 7 % 5 = 2 and key 10; applying the function twice restores the input.
     */
    private static String decodeString(String str) {
        char[] strbytes = str.toCharArray();
        final int length = strbytes.length;

        for (int i = 0; i < length; i++) {
            int toxor;
            switch (i % 5) {
            case 0:
                toxor = 82;
                break;
            case 1:
                toxor = 115;
                break;
            case 2:
                toxor = 10;
                break;
            case 3:
                toxor = 62;
                break;
            default:
                toxor = 6;
            }
            strbytes[i] ^= toxor;
        }
        return new String(strbytes);
    }
}
