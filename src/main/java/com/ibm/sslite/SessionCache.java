package com.ibm.sslite;

import java.util.StringTokenizer;

/**
 * Holds the settings of SSL connections: enabled cipher suites, protocol versions, timeouts and
 * the installed object stores that are asked for nodes.
 *
 * <p>
 * The protected methods are callbacks that subclasses can override to take part in session
 * handling and in the verification of node chains.
 * </p>
 */
public class SessionCache implements Cloneable {
    public static final String EMPTY_STRING = "" ;

    /**
     * No client authentication.
     */
    public static final int MODE_NONE      = 0 ;
    /**
     * Client authentication optional.
     */
    public static final int MODE_OPTIONAL = 1 ;
    /**
     * Client authentication required.
     */
    public static final int MODE_REQUIRED = 2 ;

    public boolean renegotiationEnabled ;
    public boolean sessionTicketsEnabled ;
    public boolean sessionCacheEnabled ;
    /** When set, object stores are asked for all matching nodes instead of a single one. */
    public boolean multiLookupEnabled ;
    public boolean alertsEnabled ;
    public boolean sniEnabled = true ;
    public boolean strictChecking ;
    /** Client authentication mode: one of {@link #MODE_NONE}, {@link #MODE_OPTIONAL},
     * {@link #MODE_REQUIRED} */
    public int clientAuthMode ;

    static final byte [] EMPTY_BYTES = new byte [1] ;
    static final String [] COMPRESSION_METHODS = new String [] {decodeString ("")} ;
    /** The suites the engine carries, strongest first, anonymous and NULL last. */
    static final short [] SUPPORTED_SUITES = new short [] {
            0x0a, 0x16, 0x13, 0x05, 0x04, 0x66, 0x09, 0x15, 0x12, 0x64, 0x62, 0x65, 0x63,
            0x03, 0x06, 0x08, 0x14, 0x11, 0x1b, 0x18, 0x1a, 0x17, 0x19, 0x02, 0x01} ;

    /** The suite names, parallel to SUPPORTED_SUITES. */
    static String [] cipherSuiteNames = new String [SUPPORTED_SUITES.length] ;

    static {
        java.util.Arrays.fill (cipherSuiteNames, decodeString ("")) ;
    }

    private static int     serialCounter ;

    /** Lower and upper limit [s] for each timeout type. */
    private static final int [] [] TIMEOUT_LIMITS = {
            { 0, 60 * 60 },
            { 0, 24 * 60 * 60 },
            { 0, 10 * 60 },
            };

    /** The installed object stores; only the first {@link #listenerCount} entries are used. */
    ObjectStore [] listeners;
    /** The number of installed object stores. */
    int            listenerCount;
    /** Timeouts [ms], indexed by timeout type. */
    int[]          timeouts;
    /** Identifiers of the enabled cipher suites. */
    short[]        cipherSuiteIds;
    byte[]         sessionId;
    /** Serial number of this instance. */
    int            serial;
    /** Set when an object store is added; makes {@link #lookupNode} scan the stores again. */
    boolean        modified;

    public boolean ssl2Enabled ;
    public boolean ssl3Enabled ;
    public boolean tls10Enabled ;

    public static int traceLevel ;

    private static synchronized int nextSerial() {
        return serialCounter++ ;
    }

    /**
     * Split a whitespace separated list. Without a list of known names the tokens are returned as a
     * String array, otherwise the identifiers of the named entries as a short array.
     *
     * @exception KeyStoreError
     *                If the list is empty, a name is unknown or listed twice.
     */
    static final Object parseNames (String s, String [] names, boolean option) {
        StringTokenizer tokenizer = new StringTokenizer (s) ;
        int count ;
        if ((count = tokenizer.countTokens ()) > 0) {
            String [] result = null ;
            short [] ids = null ;
            if (names != null)
                ids = new short [count] ;
            else
                result = new String [count] ;
            int i = 0 ;
            scan:
            for (; i < count ; ++i) {
                String token = tokenizer.nextToken () ;
                if (names == null) {
                    result [i] = token ;
                    continue ;
                }
                int j = 0 ;
                while (true) {
                    if (j >= names.length)
                        break scan ;
                    if (token.compareTo (names [j]) == 0)
                        break ;
                    ++j ;
                }
                ids [i] = SUPPORTED_SUITES [j] ;
                // reject an entry that is listed twice
                int k = 0 ;
                while (ids [k] != ids [i])
                    ++k ;
                if (k != i)
                    break scan ;
            }
            if (i == count) {
                if (names != null)
                    return ids ;
                return result ;
            }
        }
        throw new KeyStoreError (1) ;
    }

    static final String nameOf (short id) {
        int i = 0 ;
        do {
            if (id == SUPPORTED_SUITES [i])
                return cipherSuiteNames [i] ;
            i++ ;
        } while (i < SUPPORTED_SUITES.length) ;
        return decodeString ("") ;
    }

    protected void onTimeout (Object context, long time) {
    }

    /** Whether a client without a certificate is let in: unless the mode requires one. */
    protected boolean allowSession (Object context) {
        return clientAuthMode != MODE_REQUIRED ;
    }

    protected boolean acceptSession (Object context, PooledSession session) {
        return true ;
    }

    protected boolean acceptSessionData (Object context, PooledSession session, byte [] data) {
        return true ;
    }

    /** Called when no object store trusts the node. */
    protected boolean acceptUntrusted (Object context, SignerBase node) {
        return false ;
    }

    /** Called when the whole chain of a trusted node has been checked. */
    protected boolean acceptTrusted (Object context, SignerBase node) {
        return true ;
    }

    /** Called for a failed check of a chain member; returning true ignores the error. */
    protected boolean acceptError (Object context, SignerBase node, SignerBase current, KeyStoreError error) {
        return false ;
    }

    protected boolean blockSession (Object context) {
        return false ;
    }

    /** Choose one of the nodes found by the object stores. */
    protected SignerBase selectNode (Object context, SignerBase [] nodes) {
        return nodes [0] ;
    }

    /** Called when no object store supplied a node. */
    protected SignerBase createNode (Object context, byte [] tag, int offset, int length, int kind, boolean create) {
        return null ;
    }

    /**
     * Check a node against the installed object stores. The first store that trusts the node
     * causes its chain to be checked up to the end or a node that is its own parent.
     */
    protected synchronized boolean verifyChain (Object context, SignerBase node, boolean flag) throws KeyStoreError {
        for (int i = 0 ; i < this.listenerCount ; i++) {
            if (this.listeners [i].containsNode (node, flag)) {
                SignerBase current = node ;
                while (true) {
                    try {
                        current.verify (true) ;
                    } catch (KeyStoreError e) {
                        if (e.reason == 2 || !acceptError (context, node, current, e))
                            throw e ;
                    }
                    int status = current.getStatus () ;
                    KeyStoreError error ;
                    if (status != 0 && !acceptError (context, node, current, error = new KeyStoreError (status)))
                        throw error ;
                    if (current.next == current)
                        break ;
                    current = current.next ;
                    if (current == null)
                        break ;
                }
                return acceptTrusted (context, node) ;
            }
        }
        return acceptUntrusted (context, node) ;
    }

    /**
     * Ask the installed object stores for a node. Failing stores are skipped. If none supplies a
     * node, {@link #createNode} is called; the stores are asked again when one was added meanwhile.
     */
    protected synchronized SignerBase lookupNode (Object context, byte [] tag, int offset, int length, int kind, boolean create) {
        SignerBase [] found = null ;
        while (true) {
            this.modified = false ;
            for (int i = 0 ; i < this.listenerCount ; i++) {
                try {
                    if (this.multiLookupEnabled) {
                        SignerBase [] nodes = this.listeners [i].findByTag (tag, offset, length, kind, tag == null) ;
                        if (nodes != null) {
                            if (found == null) {
                                found = nodes ;
                            } else {
                                SignerBase [] merged = new SignerBase [found.length + nodes.length] ;
                                System.arraycopy (found, 0, merged, 0, found.length) ;
                                System.arraycopy (nodes, 0, merged, found.length, nodes.length) ;
                                found = merged ;
                            }
                        }
                    } else {
                        SignerBase node = this.listeners [i].findFirstByKind (kind, create, tag == null) ;
                        if (node != null)
                            return node ;
                    }
                } catch (Exception e) {
                    // a failing object store is skipped
                }
            }
            if (found != null)
                return selectNode (context, found) ;
            SignerBase node = createNode (context, tag, offset, length, kind, create) ;
            if (node != null)
                return node ;
            if (!this.modified)
                return null ;
        }
    }

    /**
     * Create a cache with default timeouts of 1 hour and 2 minutes.
     */
    public SessionCache () {
        this.timeouts = new int [3] ;
        timeouts [1] = 3600 * 1000 ;
        timeouts [2] = 120 * 1000 ;
        this.cipherSuiteIds = SUPPORTED_SUITES ;
        this.sessionId = EMPTY_BYTES ;
        this.ssl2Enabled = true ;
        this.ssl3Enabled = true ;
        this.tls10Enabled = true ;
        this.listeners = new ObjectStore [2] ;
        EntropyPool.addSeed (null, 0, 0) ;
        this.serial = nextSerial () ;
    }

    /**
     * Retrieve the names of the cipher suites currently enabled.
     * 
     * @return The names of the cipher suites currently enabled.
     */
    public synchronized String [] getCipherSuiteNames () {
        String [] ret = new String [this.cipherSuiteIds.length] ;
        for (int i = 0 ; i < this.cipherSuiteIds.length ; ++i)
            ret [i] = nameOf (this.cipherSuiteIds [i]) ;
        return ret ;
    }

    public synchronized String [] getSupportedProtocols () {
        return null ;
    }

    /**
     * Enable a whitespace separated list of cipher suites.
     * 
     * @param enabledSuites
     *            The String with the cipher suites to enable.
     * @exception KeyStoreError
     *                Possibly an unsupported cipher suite name.
     */
    public synchronized void setCipherSuites (String enabledSuites) throws KeyStoreError {
        this.cipherSuiteIds = (short []) parseNames (enabledSuites, cipherSuiteNames, false) ;
    }

    public synchronized String [] getCompressionMethods () {
        return COMPRESSION_METHODS;
    }

    /**
     * Set a timeout.
     * 
     * @param type
     *            the timeout type, 0 to 2
     * @param seconds
     *            The timeout interval [s].
     * @exception KeyStoreError
     *                If the type is unknown or the interval out of its limits.
     */
    public synchronized void setTimeout (int type, int seconds) throws KeyStoreError {
        if (type < 0
                || type >= 3
                || seconds < TIMEOUT_LIMITS [type] [0]
                || seconds > TIMEOUT_LIMITS [type] [1]) {
            throw new KeyStoreError (1) ;
        }
        this.timeouts [type] = seconds * 1000 ;
    }

    /**
     * Retrieve a timeout.
     * 
     * @param type
     *            the timeout type, 0 to 2
     * @return the timeout [s]
     */
    public synchronized int getTimeout (int type) {
        if (type < 0 || type >= 3)
            throw new KeyStoreError (1) ;
        return this.timeouts [type] / 1000 ;
    }

    /**
     * Install an object store and feed its seed bytes to the entropy pool. A store that is already
     * installed is not added twice.
     * 
     * @param listener
     *            The ObjectStore to add.
     */
    public synchronized void addListener (ObjectStore listener) {
        if (listener != null) {
            int i = 0 ;
            while (i < this.listenerCount && listener != this.listeners [i])
                ++i ;
            if (i == this.listenerCount) {
                if (i == this.listeners.length)
                    System.arraycopy (this.listeners, 0, this.listeners = new ObjectStore [i + 2], 0, i) ;
                this.listeners [this.listenerCount++] = listener ;
            }
            byte [] seed = listener.lookupBytes (32) ;
            if (seed != null)
                EntropyPool.addSeed (seed, 0, 32) ;
        }
        this.modified = true ;
    }

    /**
     * Remove an ObjectStore instance.
     * 
     * @param listener
     *            The ObjectStore to push out.
     * @throws KeyStoreError
     *             If the listener is <code>null</code> or not installed.
     */
    public synchronized void removeListener (ObjectStore listener) {
        if (listener != null) {
            for (int i = 0 ; i < this.listenerCount ; ++i) {
                if (listener == this.listeners [i]) {
                    if (i != --this.listenerCount) System.arraycopy (this.listeners, i + 1, //
                            this.listeners, i, this.listenerCount - i) ;
                    return ;
                }
            }
        }
        throw new KeyStoreError (1) ;
    }

    public Object clone () {
        SessionCache ret = null ;
        try {
            ret = (SessionCache) super.clone () ;
        } catch (CloneNotSupportedException e) {
        }
        ret.timeouts = this.timeouts.clone () ;
        ret.listeners = this.listeners.clone () ;
        return ret ;
    }

    /** The highest enabled protocol version, or 0 if none is enabled. */
    public final int getProtocolVersion () {
        if (this.tls10Enabled)
            return 769 ; // 0x0301, TLS 1.0
        if (this.ssl3Enabled)
            return 768 ; // 0x0300, SSL 3.0
        if (this.ssl2Enabled)
            return 512 ; // 0x0200, SSL 2.0
        return 0 ;
    }

    private static String decodeString (String s) {
        char [] chars = s.toCharArray () ;
        for (int i = 0 ; i < chars.length ; i++) {
            int key ;
            switch (i % 5) {
                case 0:
                    key = 0x4a ;
                    break ;
                case 1:
                    key = 0x2b ;
                    break ;
                case 2:
                    key = 0x18 ;
                    break ;
                case 3:
                    key = 0x4b ;
                    break ;
                default:
                    key = 0x4d ;
                    break ;
            }
            chars [i] ^= key ;
        }
        return new String (chars) ;
    }
}
