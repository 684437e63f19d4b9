package com.ibm.sslite;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.PKCS11SlotInfo;
import com.ibm.pkcs11.nat.NativePKCS11;

import java.math.BigInteger;

/**
 *  Cryptographic token that uses PKCS11.
 *
 */
public class Pkcs11Token extends ObjectStore {

    static final BigInteger SMALL_EXPONENT = BigInteger.valueOf( 3 );
    static final BigInteger DEFAULT_EXPONENT = BigInteger.valueOf( 65537 );

    PKCS11Slot slot;
    PKCS11Session session;

    // PIN states returned by getUserType
    public static final int PIN_LOCKED = 0;
    public static final int PIN_FINAL_TRY = 1;
    public static final int PIN_COUNT_LOW = 2;
    public static final int PIN_OK = 3;

    static byte[] sha1Digest( BigInteger modulus ) {
	// perform the digest
        byte[] mod = modulus.toByteArray();
	byte[] sha1 = new byte[ 20 ];
	ByteUtil.sha1( null, mod, 0, mod.length, sha1, 0 );
	
	return sha1;
    }
    
    /**
     *  Prefix the alias of a node of type 0 with a non-ASCII
     *  marker that records its flags:
     *		0x81 if flag 2 is set,
     *		0x83 if flag 1 is not set.
     */
    static String markAlias( String alias, SignerBase key ) {

	if( alias == null )
	    alias = "";
	
	if( key == null || key.kind != 0 )
	    return alias;

	if( (key.flags & 2) != 0 )
	    return '\u0081' + alias;

	if( (key.flags & 1) == 0 )
	    return '\u0083' + alias;
	    
	return alias;
    }

    // removes a leading non-ASCII marker from the alias
    static String stripMarker( String alias ) {
	if (alias != null && alias.length() > 0 && 
	    		alias.charAt( 0 ) >= '\u0080' )
	    alias = alias.substring( 1 );
	
	return alias;
    }

    // creates a certificate object
    PKCS11Object createCertificateObject( SignerBase key, String alias ) {
	// CLASS, CERTIFICATE_TYPE, TOKEN, PRIVATE, ID, LABEL,
	// SUBJECT, ISSUER, SERIAL_NUMBER, VALUE
	int[] attrTypes = { 0, 128, 1, 2, 258, 3, 257, 129, 130, 17 };
        Object[] attrValues = { PKCS11Object.CERTIFICATE, PKCS11Object.X_509, 
				PKCS11Object.TRUE, PKCS11Object.TRUE, sha1Digest( key.publicKey[0] ),
				alias, 
				key.getSubject().toByteArray(), key.getIssuer().toByteArray(),
				key.getSerialNumber(), key.encoded };

        return session.createObject( attrTypes, attrValues );
	}
    
    // creates a data object for a trusted CA certificate
    PKCS11Object createDataObject( String alias, byte[] dn, byte[] ser ) {
	// CLASS, TOKEN, PRIVATE, APPLICATION, LABEL, VALUE
	int[] attrTypes = { 0, 1, 2, 16, 3, 17 };
	Object[] attrValues = { PKCS11Object.DATA, PKCS11Object.TRUE, PKCS11Object.TRUE, dn, alias, ser };
	
	return session.createObject( attrTypes, attrValues );
	}

    // creates a private key object
    PKCS11Object createPrivateKeyObject( SignerBase key, String alias ) {

	// CLASS, KEY_TYPE, TOKEN, PRIVATE, SENSITIVE, LABEL, ID,
	// MODULUS, PUBLIC_EXPONENT, PRIVATE_EXPONENT, PRIME_1, PRIME_2,
	// EXPONENT_1, EXPONENT_2, COEFFICIENT
	int[] hwAttrTypes = { 0, 256, 1, 2, 259, 3, 258,
	    			288, 290, 291, 292, 293, 294, 295, 296 };
	Object[] hwAttrValues = { PKCS11Object.PRIVATE_KEY, 
				PKCS11Object.RSA, PKCS11Object.TRUE, PKCS11Object.TRUE,
				PKCS11Object.TRUE, alias, 
				sha1Digest( key.privateKey[ 0 ] ), key.privateKey[0],
				key.privateKey[2], key.privateKey[1],
				key.privateKey[3], key.privateKey[4],
				key.privateKey[5], key.privateKey[6],
				key.privateKey[7] };

	return session.createObject( hwAttrTypes, hwAttrValues );
    }

    synchronized SignerBase resolveChild( SignerBase parent, String alias, 
				     boolean safe ) {
	if (parent == null || parent.store == this || 
				parent.mode != 1 ||
		(parent.kind != 0 &&
		 ((parent instanceof HardwareKeySigner) || safe)))
	    throw new KeyStoreError( 1 );

	/*
	 * Look for an existing matching node, scanning from the end.
	 */
	for (int j = nodeCount; --j >= 0; ) {
	    if (parent.matches( nodes[ j ] ))
		return nodes[ j ];
	}

	if (parent.kind == 0) {
	    /*
	     * Look for a token private key whose id is the digest
	     * of this key's modulus.
	     */
	    byte[] id = sha1Digest( parent.publicKey[ 0 ] );
	    for (int j = nodeCount; --j >= 0; ) {
		HardwareKeySigner k = (HardwareKeySigner) nodes[ j ];
		if (k.kind != 5)
		    continue;

		byte[] bytes = k.keyObject.getByteArrayAttributeValue( 258 );
		if (bytes == null || bytes.length != id.length)
		    continue;

		int n1 = 0, n2 = 0, remaining = bytes.length;
		while( --remaining >= 0 && bytes[ n1++ ] == id[ n2++ ] );

		if (remaining >= 0)
		    continue;

		// found a match -- replace the node with one holding the certificate
		nodes[ j ] = parent = new HardwareKeySigner( this,
			createCertificateObject( parent, markAlias( alias, null ) ),
			alias, parent.encoded, k.keyObject );
		parent.flags = 4;
		linkNode( parent );
		k.store = null;

		return parent;
	    }
	}
        
	/*
	 * We didn't find the child key, create it
	 */
	if (safe)
	    return null;

	switch (parent.kind) {
	    case 0:
		parent = new HardwareKeySigner( this,
			createCertificateObject( parent, markAlias( alias, null ) ),
			alias, parent.encoded );

		return addNode( parent );

	    case 5:
		parent = new HardwareKeySigner( this, alias,
			createPrivateKeyObject( parent, markAlias( alias, null ) ) );
		parent.flags = 8;

		return addNode( parent );

	    case 2:

		// create a certificate object for the key
		PKCS11Object certObject = createCertificateObject( parent, markAlias( alias, null ) );
		PKCS11Object privateKeyObject;

		try {
		    // create a private key object for the key
		    privateKeyObject = createPrivateKeyObject( parent, markAlias( alias, null ) );
		} catch( RuntimeException ex ) {
		    // delete the certificate
		    try {
			certObject.destroy();
		    } catch( Throwable ex1 ) {
		    }

		    throw ex;
		}

		parent = new HardwareKeySigner( this, certObject, alias, parent.encoded,
							privateKeyObject );
		parent.flags = 4;

		return addNode( parent );

	    default:
		return addNode( parent );
	}
    }

    /**
     *  Construct the token using the specified PKCS#11 library
     *  module name, optionally followed by ':' and a slot label
     *  or slot number.
     *
     *  @param	driverName the PKCS#11 library module name
     *		
     *
     **/
    public Pkcs11Token( String driverName ) {
	String name = null;

	// parse out the driver name and slot, if any specified
	int n = driverName.indexOf(':', 2);
	if (n != -1 && n < driverName.length() - 1) {
	    name = driverName.substring( n + 1 );
	    driverName = driverName.substring( 0, n );
	}

	// create the PKCS#11 library
	NativePKCS11 pkcs11 = new NativePKCS11( driverName );

	try {
	    pkcs11.libInitialize();
	} catch( PKCS11Exception ex ) {
	    // 401: the library is already initialized
	    if (ex.getCode() != 401)
		throw ex;
	}

	// open the specified slot
	PKCS11Slot[] slots = pkcs11.getSlotList( false );

	/*
	 * Try to find the specified slot by name or number,
	 * else use the first slot
	 */
	n = 0;
	if (name != null) {
	    find_slot_loop:
	    for (n = 0; n < slots.length; n++)
		if (slots[n].getInfo().tokenPresent() &&
			slots[n].getTokenInfo().label().equals( name ) )
		    break find_slot_loop;

	    if (n >= slots.length) {
		try {
		    n = Integer.parseInt( name );
		} catch( NumberFormatException ex ) {
		    n = -1;
		}
	    }
	}
        
        if (n < 0 || n >= slots.length)
    	    throw new KeyStoreError( 1 );

        slot = slots[ n ];
    }

    /**
     *  Get a concise description for this token.
     **/
    public String toString() {
        PKCS11SlotInfo si = slot.getInfo();
        return new StringBuffer( String.valueOf( slot.getPKCS11().getInfo() ) )
                            .append( xorWithKey( "" ) )
                            .append( si )
                            .append( xorWithKey( "" ) )
                            .append( si.tokenPresent() ?
                                            slot.getTokenInfo().toString() :
                                            xorWithKey( "" ) )
                            .toString();
    }
    
    /**
     *  Close the connection with this token,
     *  but do not remove the `nodes' in memory.
     **/
    public synchronized void closeToken() {
        slot.getPKCS11().libFinalize();
        slot = null;
    }

    /**
     *  Return true if the token is inserted into the reader.
     **/
    public synchronized boolean isTokenPresent() {
        return slot.getInfo().tokenPresent();
    }

    /**
     *  Return true if the token is logged in.
     **/
    public synchronized boolean isLoggedIn() {
        try {
	    if (slot.getInfo().tokenPresent() && session != null) {
		slot.getInfo();
		
		switch( session.getInfo().state() ) {
		    case 1:	// read-only user functions
		    case 3:	// read/write user functions
			return true;
		}
	    }
        } catch( Exception ex ) {
        }
        
        return false;
    }

    /**
     *  Set the PIN to a new value.
     *
     *  @param oldPIN the revoked PIN
     *  @param newPIN the new PIN
     **/
    public synchronized void setPin( String oldPIN,
    				     String newPIN ) {
        session.setPIN( oldPIN, newPIN );
    }
    
    /**
     *  Initialize this user.  This method always
     *  opens a R/W session to authenticate the
     *  security officer; it fails if a session is
     *  already open.
     **/
    public synchronized void initUserPin( String soPIN, String newPIN ) {
	PKCS11Session session = this.session;

	if (session != null)
	    throw new KeyStoreError( 1 );

	try {
	    // always open a R/W serial session
	    session = slot.openSession( 6, null, null );

	    session.login( true, soPIN );
	    session.initPIN( newPIN );
	} finally {
    	    // always throw away R/W session used for SO login
    	    slot.closeAllSessions();
	}
    }
    
    public synchronized int getUserType( boolean soType ) {
	// PIN state flags of the token
	int flags = slot.getTokenInfo().flags();
	
	if (soType) {
		// security officer PIN
		if ((flags & 0x400000) != 0)
			return PIN_LOCKED;
		    
		if ((flags & 0x200000) != 0)
			return PIN_FINAL_TRY;
		    
		if ((flags & 0x100000) != 0)
			return PIN_COUNT_LOW;
		
		return PIN_OK;
	    }
	    
	// user PIN
	if ((flags & 0x40000) != 0)
		return PIN_LOCKED;
	    
	if ((flags & 0x20000) != 0)
		return PIN_FINAL_TRY;
	    
	if ((flags & 0x10000) != 0)
		return PIN_COUNT_LOW;
	
	return PIN_OK;
    }

    /**
     *  Remove the specified private key from this key store.
     */
    public synchronized void removeNode( SignerBase key ) throws KeyStoreError {
	super.removeNode( key );
	
	// now remove the token objects
	HardwareKeySigner keySign = (HardwareKeySigner) key;
	
	if (keySign.keyObject != null) {
	    keySign.keyObject.destroy();
	    keySign.keyObject = null;
	}
	
	if (keySign.certObject == null)
	    return;
	
	keySign.certObject.destroy();
        keySign.certObject = null;
    }

    public void setNodeFlags( SignerBase key, int flags ) throws KeyStoreError {
	// save the old flags
	int oldFlags = key.flags;
	
	// set the flags
	super.setNodeFlags( key, flags );
	
	// do we need to adjust the name?
	if (((oldFlags ^ flags) & 3) == 0)
	    return;
	    
	// adjust the name accordingly
	setNodeName( key, key.label );
    }

    /**
     *  Set the specified name of the given private key.
     */
    public synchronized void setNodeName( SignerBase key, String name ) throws KeyStoreError {
	super.setNodeName( key, name );
        
	// now rename the token objects
	HardwareKeySigner keySign = (HardwareKeySigner) key;
	
	if (keySign.certObject != null)
	    keySign.certObject.setAttributeValue( 3, 
	    		markAlias( name, keySign ) );

	if (keySign.keyObject == null)
	    return;

	keySign.keyObject.setAttributeValue( 3, 
	    			markAlias( name, keySign ) );
    }

    /**
     *  Search for the child private key of the 
     *  specified key, by matching on the specified
     *  alias
     *
     *  @param   parent the parent private key.
     *  @param   alias the private key name
     *
     *  @return the private key that was found.
     *
     *  @exception com.ibm.sslite.KeyStoreError
     *		   thrown if the key is invalid
     */
    public synchronized SignerBase findChild( SignerBase parent,
			     String alias ) throws KeyStoreError {
	return resolveChild( parent, alias, false );
    }
    
    /**
     *  Search for the certificate matching
     *  specified criteria.
     *
     *  @param   criteria the criteria to find a match for
     *  @param   filter	   must be false; filtering is not supported
     *
     *  @return the certificate node found that matched the 
     *  	       criteria.
     *
     *  @exception com.ibm.sslite.KeyStoreError
     *		   thrown if filter is true
     */
    public SignerBase findMatching( Criteria criteria,
				 boolean filter ) throws KeyStoreError {
	if (filter)
	    throw new KeyStoreError( 1 );
	 
	return super.findMatching( criteria, false );
    }

    /**
     *  Read from a PKCS11 token.
     *
     *  @param  pin the PKCS11 pin
     *
     *  @exception PKCS11Exception on PKCS#11 error
     **/
    public synchronized void loadObjects( String pin ) {

        // delete all storage objects
        slot.closeAllSessions();

        nodeCount = 0;
    
        try {
            // open up a R/W serial session
            session = slot.openSession( 6, null, null );

            // login the user
            session.login( false, pin );

	    Object[] certificateObjects = null;
	    Object[] certificateIds = null;
	    int certificateLength = 0;
	    Object[] keyObjectsRsa = null;
	    Object[] keysRsaIds = null;
	    int keysRsaLength = 0;
	    slotLength = 0;

            session.findObjectsInit( null, null );

	    PKCS11Object object;
	    while ((object = session.findObject()) != null) {
		// get the type of this entry
		int objectType = object.getIntAttributeValue( 0 );

		if (objectType == PKCS11Object.CERTIFICATE) {
		    // X.509 certificates stored on the token
		    if (object.getIntAttributeValue( 128 ) == PKCS11Object.X_509 &&
			    object.getBoolAttributeValue( 1 )) {
			certificateObjects = ObjectStore.growArray( certificateObjects,
							certificateLength + 1, 8 );
			certificateObjects[ certificateLength ] = object;

			certificateIds = ObjectStore.growArray( certificateIds,
			    certificateLength + 1, 8 );
			certificateIds[ certificateLength++ ] = object.
					getByteArrayAttributeValue( 258 );
			continue;
		    }

		    objectType = object.getIntAttributeValue( 0 );
		}

		if (objectType == PKCS11Object.PRIVATE_KEY) {
		    // RSA private keys stored on the token
		    if (object.getIntAttributeValue( 256 ) == PKCS11Object.RSA &&
			    object.getBoolAttributeValue( 1 )) {
			keyObjectsRsa = ObjectStore.growArray( keyObjectsRsa,
				keysRsaLength + 1, 8 );
			keyObjectsRsa[ keysRsaLength ] = object;
			keysRsaIds = ObjectStore.growArray( keysRsaIds,
				keysRsaLength + 1, 8 );
			keysRsaIds[ keysRsaLength++ ] = object.
					getByteArrayAttributeValue( 258 );
			continue;
		    }
		}

		objectType = object.getIntAttributeValue( 0 );

		// register data objects stored on the token
		if (objectType == PKCS11Object.DATA &&
			object.getBoolAttributeValue( 1 )) {
		    super.putSlot( object.getStringAttributeValue( 3 ),
				object.getByteArrayAttributeValue( 16 ),
				object.getByteArrayAttributeValue( 17 ) );
		    slots[ slotLength - 1 ] = object;
		}
	    }

	    session.findObjectsFinal();

	    /*
	     * Match up the certificates with the RSA keys
	     */
	    for (int j = 0; j < certificateLength; j++) {
		object = (PKCS11Object) certificateObjects[ j ];

		String alias = object.getStringAttributeValue( 3 );
		byte[] value = object.getByteArrayAttributeValue( 17 );

		// find the private key with the matching id
		int i = 0;
		for (; i < keysRsaLength; i++) {
		    byte[] id = (byte[]) certificateIds[ j ];
		    byte[] otherId = (byte[]) keysRsaIds[ i ];
		    if (id == null || otherId == null || id.length != otherId.length)
			continue;

		    int n1 = 0, n2 = 0, remaining = id.length;
		    while( --remaining >= 0 &&
				    id[n1++] == otherId[n2++] );

		    // we have a matching private key and certificate
		    if (remaining < 0)
			break;
		}

		if (i < keysRsaLength) {
		    SignerBase key = new HardwareKeySigner( this, object, 
							(alias != null &&
							 alias.length() > 0 &&
							 alias.charAt( 0 ) >= '\u0080') ?
								alias.substring( 1 ) :
								alias,
							value, 
							(PKCS11Object)
							  keyObjectsRsa[ i ] );
		    key.flags = 4;
		    addNode( key );

		    // the key is taken, so it is not matched again
		    keysRsaIds[ i ] = null;
		    keyObjectsRsa[ i ] = null;
		    continue;
		}

		/*
		 * No matching key -- the alias marker gives the flags
		 */
		int flags = 1;
		if (alias != null && alias.length() > 0 &&
			alias.charAt( 0 ) >= '\u0080') {
		    if (alias.charAt( 0 ) == '\u0081')
			flags = 2;
		    else if (alias.charAt( 0 ) == '\u0083')
			flags = 0;

		    alias = alias.substring( 1 );
		}

		SignerBase key = new HardwareKeySigner( this, object, alias, value );
		key.flags = flags;
		addNode( key );
	    }

            // add the private keys that were not matched with a certificate
            for( int n = 0; n < keysRsaLength; n++ ) {
		object = (PKCS11Object) keyObjectsRsa[ n ];
		if (object == null)
			continue;

		String alias = object.getStringAttributeValue( 3 );

		SignerBase k = new HardwareKeySigner( this, 
							(alias != null &&
							 alias.length() > 0 &&
							 alias.charAt( 0 ) >= (char) 0x80) ?
								alias.substring( 1 ) :
								alias,
							object );

		k.flags = 8;
		addNode( k );
	    }
	    
	} catch( PKCS11Exception ex ) {
	    // close the session
	    slot.closeAllSessions();
	    session = null;
	    nodeCount = 0;
	    throw ex;
	}
    }

    public synchronized void resetSession() {
        slot.closeAllSessions();
        session = null;
        nodeCount = 0;
    }
    
    public synchronized byte[] lookupBytes( int length ) {
	try {
	    byte[] b = new byte[ length ];
	    session.generateRandom( b, 0, b.length );

	    return b;
	} catch( Throwable ex ) {
	    return null;
	}
    }
    
    /**
     *  Generate a key pair for this keystore
     *
     *  @param	  type type of key to create (supports RSA)
     *  @param	  length length of key to create
     *  @param exponent an optional exponent, 3 or 65537
     *  @param   name name of the key.
     **/
    public synchronized SignerBase generateKey(int type, int length,
    			byte[] exponent, String name) {

	/*
	 * Only RSA is supported
	 */
	if (type != 1)
	    throw new KeyStoreError( 1 );
	    
	/*
	 * Check the exponent used: { 3 } or { 1, 0, 1 }.
	 */
	if (exponent != null) {
	    if (exponent.length == 1) {
		if (exponent[ 0 ] != 3)
		    throw new KeyStoreError( 1 );
	    } else if (exponent.length == 3) {
		if (exponent[ 0 ] != 1 ||
	    		 exponent[ 1 ] != 0 || exponent[ 2 ] != 1)
		    throw new KeyStoreError( 1 );
	    } else
		throw new KeyStoreError( 1 );
	}
	
	/*
	 * Create the public key template:
	 * LABEL, MODULUS_BITS, PUBLIC_EXPONENT, TOKEN
	 */
	int[] publicKeyTemplate = new int[ 4 ];
	publicKeyTemplate[ 0 ] = 3;
	publicKeyTemplate[ 1 ] = 289;
	publicKeyTemplate[ 2 ] = 290;
	publicKeyTemplate[ 3 ] = 1;
	
	/*
	 * Create the public key values
	 */
	Object[] publicKeyValues = new Object[ 4 ];

	publicKeyValues[ 0 ] = markAlias( name, null );
	publicKeyValues[ 1 ] = new Integer( length );

	publicKeyValues[ 2 ] = (exponent == null) ? DEFAULT_EXPONENT : 
			(exponent.length == 1) ? SMALL_EXPONENT : 
			DEFAULT_EXPONENT;
	
	publicKeyValues[ 3 ] = PKCS11Object.FALSE;
	
	/*
	 * Create the private key template
	 */
	int[] privateKeyTemplate = { 3, 1, 2, 259, 261 };	// LABEL, TOKEN, PRIVATE, SENSITIVE, DECRYPT

	/*
	 * Create the private key values
	 */
	Object[] privateKeyValues = { markAlias( name, null ), PKCS11Object.TRUE, PKCS11Object.TRUE,
				      PKCS11Object.TRUE, PKCS11Object.TRUE };

	// mechanism 0: RSA PKCS key pair generation
	PKCS11Object[] objects = session.generateKeyPair(
						0,
						null, publicKeyTemplate, publicKeyValues,
						privateKeyTemplate, privateKeyValues );
	
	/*
	 * Create a private key node
	 */
	// the id of the private key is the digest of the modulus
	BigInteger modulus = objects[0].getBigIntegerAttributeValue( 288 );
	objects[ 1 ].setAttributeValue( 258, sha1Digest( modulus ) );
	SignerBase key = new HardwareKeySigner( this, name, objects[ 1 ] );
	key.flags = 8;

	return addNode( key );
    }
    
    /**
     *  Get the specified private key from this key store.
     *
     *  @param   parent	        the parent key.
     *  @param   alias		  the alias for this URL
     *
     *  @return the matching node, or null if none is found.
     *
     *  @exception KeyStoreError
     */
    public synchronized SignerBase findChildSafe( SignerBase parent,
					     String alias ) {
	return resolveChild( parent, alias, true );
    }
    
    /*
     *  Register a label with its application and value data,
     *  and create the matching data object on the token.
     */
    public void putSlot( String label, byte[] dn, byte[] y ) {
    	removeSlot( label );
    	slots = ObjectStore.growArray( slots, slotLength, 12 );
    	slots[ slotLength ] = label;
    	slots[ slotLength + 1 ] = dn;
    	slots[ slotLength + 2 ] = y;
    	    	
    	// make the object
    	slots[ slotLength + 3 ] = createDataObject( label, dn, y );
    	slotLength += 4;
    }
    
    public void removeSlot( String label ) {
	int k;
	if ((k = indexOfSlot( label )) < 0)
	    return;
	
	((PKCS11Object) slots[ k + 3 ]).destroy();
	
	// compress the array
	System.arraycopy( slots, k + 4, slots, k,
	    	(slotLength -= 4) - k );
    }
    
    /*
     * Simple XOR obfuscation of a string.  This function
     * is its own inverse.
     */
    private static String xorWithKey( String in ) {
        char[] data = in.toCharArray();
        int n = data.length;
        
        for( int k = 0; k < n; k++ )
            switch( k % 5 ) {
                case 0: data[ k ] = (char) (data[ k ] ^ 'b' );
                        break;
                case 1: data[ k ] = (char) (data[ k ] ^ ';' );
                        break;
                case 2: data[ k ] = (char) (data[ k ] ^ 'z' );
                        break;
                case 3: data[ k ] = (char) (data[ k ] ^ ' ' );
                        break;
                default: data[ k ] = (char) (data[ k ] ^ 'U' );
                        break;
            }
	
        return new String( data );
    }
}
