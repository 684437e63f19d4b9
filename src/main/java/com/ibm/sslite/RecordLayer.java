/*
 * Frames handshake and application bytes into SSL 3.0 or SSL 2.0 records: the writer adds the MAC
 * and cipher, and the reader removes and checks them. Each instance serves one direction. With an
 * input stream it reads (role 0), otherwise it writes (role 1), and update or updateV2 installs
 * that direction's keys. A single buffer holds the header, the MAC input prefix and the payload at
 * fixed offsets, so records are built and parsed in place. A non-sync reader runs receiveRecord on
 * its own daemon thread and hands each record to read through data_len and wait/notify; a sync
 * reader calls receiveRecord from read and available. Handshake records, errors and renegotiation
 * go through the SslConnection.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * A <code>RecordLayer</code> frames, MACs and enciphers outgoing records
 * and deciphers and verifies incoming records, for SSL 2.0 and SSL 3.0.
 * 
 * It works on top of generic <code>InputStream</code> and
 * <code>OutputStream</code> interfaces for the actual reading and writing.
 */
class RecordLayer implements Runnable
{
    /**
     * DATA is where a record's payload starts in the buffer, and the 5-byte SSL 3.0 header sits
     * just before it at HEAD. DATA_OUT_L caps the plaintext of one outgoing record.
     */
    final static int DATA = 75, HEAD = 70,
		     DATA_OUT_L = 8192;

    /**
     * dataL is the payload room after DATA and grows for large incoming records. In the writer
     * data_len counts buffered plaintext; in the reader it is the end offset of unread data and
     * data_start its start, both from the buffer's beginning.
     */
    private int dataL = 10240, 
		cipher, cm, role, data_len, data_start = DATA,
		data_read, data_error, data_type;

    /**
     * w1 has already absorbed the MAC secret and inner pad. For MD5, w2 has absorbed the secret
     * and outer pad, while for SHA-1 it is freshly initialised. ik is the DES or RC2 key and k the
     * RC4 state.
     */
    private int[] w1, w2, ik;
    /**
     * In SSL 3.0, mac holds the MAC secret and outer pad at its start and computed MACs from
     * offset 64; 84 bytes leave room for a 20-byte SHA-1 result there.
     */
    private byte[] k, iv, data, mac;

    /**
     * seq numbers the records for the MAC. time is when a renegotiation set by enable becomes due;
     * 0 makes it due at once.
     */
    private long seq, time;
    
    /**
     * enabled admits application records, and reopen marks a renegotiation to start before the
     * next header. term stops receive and the reader thread, header_done means a partly received
     * body resumes, and sync makes the caller's thread do the reading.
     */
    private boolean enabled,
		    reopen,
		    term,
		    header_done,
		    sync;

    private Thread thread;

    SslConnection conn;
    InputStream in;
    OutputStream out;
    /** Streams that read and write the raw streams, without records. */
    boolean passThrough;
    /** Set when the handshake ended in an error. */
    boolean failed;

    private SessionCache cont;
    private SslInputStream ssl_in;
    private SslOutputStream ssl_out;

    /**
     * An input stream makes this a reader, which starts the receiving thread unless sync;
     * otherwise it is a writer on out.
     */
    RecordLayer(SslConnection conn, OutputStream out, 
		   InputStream in, boolean sync) throws IOException
    {
        this.conn = conn;

        data = idata = new byte[dataL+DATA];
        mac = new byte[84];
	
	if(in != null) {
	    this.in = in;
	    ssl_in = new SslInputStream(this);
	    if((this.sync = sync) == false) {
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	    }
	} else {
	    role = 1;
	    this.out = out;
	    ssl_out = new SslOutputStream(this);
	}
    }

    private byte[] idata;	// same buffer as data

    /**
     * Writes the 8-byte sequence number, type and 2-byte length just below DATA, hashes them with
     * the payload by continuing w1 into this.mac at 64, then continues w2 over that digest into
     * mac at mac_off. For SHA-1 the hash starts at DATA-7 because w1 already absorbed four zero
     * bytes as the sequence number's high half. Each call advances seq.
     */
    void computeMac(int len, byte[] mac, int mac_off, int protocol)
    {
	ByteUtil.msbf2(len, data, DATA-2);
	data[DATA-3] = (byte)protocol;

	ByteUtil.putInt((int)(seq>>>32), data, DATA-11);
	ByteUtil.putInt((int)seq, data, DATA-7);

	if(hash == 16) {
	    ByteUtil.md5(w1, data, DATA-11, len+11, this.mac, DATA-11);
	    ByteUtil.md5(w2, this.mac, DATA-11, 16, mac, mac_off);
	} else {
	    ByteUtil.sha1(w1, data, DATA-7, len+7, this.mac, DATA-15);
	    ByteUtil.sha1(w2, this.mac, 0, 80, mac, mac_off);
	}
	seq++;
    }

    /**
     * Enciphers or deciphers len bytes at DATA in place and returns the new length. A writer pads
     * to a multiple of 8 with bytes holding the padding count minus one: 21 becomes 24 with three
     * 2s, and 24 gets eight 7s. A reader strips the last byte plus that many, so a last byte of
     * len or more gives a negative length.
     */
    private int bulkCipher(int len)
    {	
	if(cipher == 16)	// RC4
	    ByteUtil.rc4(k, data,DATA, len, data,DATA);

	else if(role != 0) {
	    // pad data up to the next multiple of 8
    	    for(int end = (len+8)&~7, len0 = len; len0<end; len0++)
		data[DATA+len0] = (byte)(end-len-1);
	    len = (len+8)&~7;

	    if(cipher == 48 || cipher == 80)
		ByteUtil.des(true, ik, iv, data,DATA, len, data,DATA);

	    else if(cipher == 32)
		ByteUtil.rc2(true, ik, iv, data,DATA, len, data,DATA);

	} else {
	    if(cipher == 48 || cipher == 80)
		ByteUtil.des(false, ik, iv, data,DATA, len, data,DATA);

	    else if(cipher == 32)
		ByteUtil.rc2(false, ik, iv, data,DATA, len, data,DATA);

	    // strip the padding
	    len = len-(data[DATA-1+len]&0xff)-1;
	}
	return len;
    }

    // Set read key if role=0
    // Set write key if role=1

    private int hash;
    void update(byte[] data, byte[] k, byte[] iv) 
    {
	// The high nibble of the suite flags picks the bulk cipher and the low nibble the MAC hash; iv
	// is kept by reference and carries the CBC chain between records.
	int cipher_suite = 
	    SslConnection.cipherFlags(conn.session.serviceId);

	cipher = cipher_suite&0xf0;
	if(cipher == 16)
	    this.k = ByteUtil.rc4key(k, 0, k.length);

	else if(cipher == 48 || cipher == 80)
	    this.ik = ByteUtil.desKey(role != 0, k, 0, k.length);

	else if(cipher == 32)
	    this.ik = ByteUtil.rc2key(role != 0, k, 0, k.length, k.length*8);

	this.iv = iv;

	hash = (cipher_suite&0xf) == 1 ? 16 : 20;

	// Pre-absorbs secret plus pad into w1 (and w2 for MD5) so each record's MAC hashes only its
	// own bytes. For MD5 the 16-byte secret and 48-byte pad fill one block. For SHA-1 the secret
	// is 20 bytes, and 40 pad bytes and four zeroed bytes make the block, while the outer hash
	// later rehashes mac[0..80].
	System.arraycopy(data, 0, this.data, 0, hash);
        System.arraycopy(SslConnection.innerPad, 0, this.data, hash, 48);
	System.arraycopy(data, 0, mac, 0, hash);
        System.arraycopy(SslConnection.outerPad, 0, mac, hash, 48);

	if(hash == 16) {
	    w1 = new int[21];
	    ByteUtil.md5(ByteUtil.md5Init(w1), this.data, 0, 64, null, 0);

	    w2 = new int[21];
	    ByteUtil.md5(ByteUtil.md5Init(w2), mac, 0, 64, null, 0);

	} else {
	    w2 = new int[86];
	    ByteUtil.sha1Init(w2);
	    ByteUtil.putInt(0, this.data, 60);
	    w1 = new int[86];
	    ByteUtil.sha1(ByteUtil.sha1Init(w1), this.data, 0, 64, null, 0);
	}
	seq = 0;
    }

    /**
     * Dropping ssl_out makes later writes and flushes fail with "Socket is closed".
     */
    synchronized void close()
    {
	ssl_out = null;
    }

    /**
     * With a null cont this marks a renegotiation for the next header unless one is pending, and
     * time 0 makes it due at once. With cont it pumps records through read until the connection
     * leaves STATE_NEW, but returns while application data is still buffered.
     */
    synchronized void 
    renegotiate(SessionCache cont) throws IOException
    {
	if(reopen && cont == null)
	    return;

	reopen = true;
	time = 0;
	this.cont = cont;

	if(cont != null) {
	    // flush all data before renegotiating
	    do {
	    	if(data_len != 0)
		    return;

    		read(null, 0, 0);

	    } while(conn.state == SslConnection.STATE_NEW);	// make sure all is well
	}
    }

    synchronized SslOutputStream getSSLOutputStream() throws IOException
    {
	if(ssl_out == null)
	    throw new IOException("Socket is closed");
	return ssl_out;
    }

    /**
     * A nonzero interval also schedules a renegotiation that many milliseconds from now.
     */
    synchronized void enable(long interval)
    {
	this.enabled = true;
	if(interval != 0) {
	    reopen = true;
	    time = interval+System.currentTimeMillis();
	}
    }

    // protocol is 0 only when flushing internally,
    // otherwise it should never be zero

    boolean closing;

    /**
     * Buffers bytes of one record type and sends a record when the type changes, the buffer
     * reaches DATA_OUT_L or flush is nonzero; flush 2 also flushes out. For example, 10000 bytes
     * with flush 0 send one 8192-byte record and leave 1808 buffered.
     */
    synchronized void 
    write(int protocol, byte[] src, int pos, int len,
	  int flush) throws IOException
    {	
	if(ssl_out == null)
	    throw new IOException("Socket is closed");

	// Version 512 is SSL 2.0, which goes through writeV2 without record types or buffering.
	if(conn.protocolVersion == 512) {
	    writeV2(src, pos, len, flush);
	    return;
	}
	do {
	    // _FLUSH, protocol changed
	    if(data_len != 0 && data_type != protocol) {
		int len0 = data_len;
		data_len = 0;
		if(hash != 0) {
		    computeMac(len0, data, DATA+len0, data_type);
		    len0 += hash;
		    if(cipher != 0)
			len0 = bulkCipher(len0);
		}
		// The header is written only now because computeMac's prefix at DATA-11 overlaps HEAD;
		// bytes 3, 0 give the version.
		data[HEAD] = (byte)data_type;
		data[HEAD+1] = 3;
		data[HEAD+2] = 0;
		ByteUtil.msbf2(len0, data, HEAD+3);
		out.write(data, HEAD, 5+len0);
	    }

	    // we are done if there is no data left to send
	    if(len <= 0) {
	    	if(flush == 2)
		    out.flush();
		break;
	    }
	    if(protocol != 0)
		data_type = protocol;

	    // len becomes what is left over and len0 what fits in the buffer now.
	    int len0 = len;
	    len = len > DATA_OUT_L-data_len
		? len-(len0 = DATA_OUT_L-data_len) : 0;

	    System.arraycopy(src, pos, idata, DATA+data_len, len0);
	    data_len += len0;

	    // return if the record is not full and no flush is requested
	    if(data_len < DATA_OUT_L && flush == 0)
	    	break;

	    pos += len0;
	    // Protocol 0 differs from the buffered type, so the next pass sends the full or flushed
	    // record while keeping data_type.
	    protocol = 0;
	} while(true);
    }

    // sends out the buffered application data
    synchronized void flush() throws IOException
    {
	if(ssl_out == null)
	    throw new IOException("Socket is closed");
	// Protocol 0 with no bytes sends any buffered record and flushes out.
	write(0, null, 0, 0, 2);
    }

    /**
     * Reads until exactly len bytes are at data[off..], returning len, 0 when not yet complete, or
     * -1 at end of stream. Bytes from an earlier incomplete call are kept in data_read, so the
     * caller repeats the same off and len. A negative timeout reads only what is available, a
     * positive one sets a deadline for rethrowing the read timeout, and term ends the loop with
     * InterruptedException.
     */
    final int receive(byte[] data, int off, final int len, int timeout) 
	throws InterruptedException, IOException
    {
	long time = timeout > 0 
		    ? timeout+System.currentTimeMillis() 
		    : 0;

	int n, n0=n = data_read;
	data_read = 0;
	if(timeout < 0) {
	    // non-blocking read
	    if((n = in.available()) != 0) {
	        if((n = in.read(data, off+n0,
			  n>len-n0 ? len-n0 : n)) < 0)
		    return -1;
		
		if((n0 += n) == len)
		    return len;
	    }
	    data_read = n0;
	    return 0;
	}
	while(!term) {
	    try {
		n = in.read(data, n0+off, len-n0);

	    } catch(InterruptedIOException e) {
		// retry on timeout until the deadline has passed
		if(timeout <= 0 || time > System.currentTimeMillis()) {
		    // While closing, a timed-out read gives up with 0 instead of waiting on.
		    if(closing) {
			data_read = n0;
			return 0;
		    }
		    continue;
		}
		data_read = n0;
		throw e;

	    } catch(SocketException e) {
		// Signal on SocketInputStream should be ignored
		String msg = e.getMessage();
		if(msg != null && msg.startsWith("Interrupted system call"))
		    continue;
		data_read = n0;
		throw e;
	    }
	     
	    if(n > 0) {
		if((n0 += n) == len)
		    return len;
	    } else if(n < 0) {
		return -1;		
	    }
	}
	data_read = n0;
	throw new InterruptedException();
    }

    /**
     * Receives a record, wakes waiting readers, then waits until read drains data_len to 0 before
     * receiving again, since both share one buffer. A negative result is kept in data_error and
     * ends the thread.
     */
    public void run()
    {
	try {
	    while(true) {
		int len = receiveRecord(0);

		synchronized(this) {
		    if(term)
			return;

		    notifyAll();

		    if(len < 0) {
			data_error = len;
			return;
		    }

		    if(ssl_in != null) {
			data_len = len;
			while(data_len > 0) {
			    wait();
			    if(term)
				break;
			}
		    }
		}
	    }
	} catch(InterruptedException e) {}
    }

    /**
     * Returns the end offset of a record's application data (payload from DATA), 0 when no
     * complete record is in yet, or a negative error from conn. Handshake, alert and change-cipher
     * records go to conn.handleRecord, whose positive result names the only record type accepted
     * next.
     */
    int receiveRecord(int timeout)
    {
	int protocol = 0, next = 0, l, n = 0, err;
	fail: {
	try {
	    while(true) {
		// SSL 2.0 record
		if(conn.protocolVersion == 512) {
		    if(!header_done) {
	    	    	if((n=receive(data, 0, 2, timeout)) < 0) {
			    err = -2;
			    break fail;
			}
		    	if(n == 0)
			    return n;
		    	header_done = true;
		    }
		    int len;
		    // record size with high bit set => no padding
		    if(((len = ByteUtil.msbf2(data, 0))&(1<<15)) == 0) {
			err = 10;
			break fail;
		    }
		    len &= 0x7fff;
		    // The largest SSL 2.0 body gets a 33792-byte buffer; the first DATA bytes are carried
		    // over because they hold the header and scratch.
		    if(len > dataL) {
			byte[] b = data;
			data = new byte[dataL = 33792];
			idata = data;
			System.arraycopy(b, 0, data, 0, DATA);
		    }
		    // Encrypted bodies land 16 bytes below DATA, so once the leading MAC is removed the
		    // payload starts at DATA.
		    if((n=receive(data, k == null ? DATA : 59, len, 
			    timeout)) < 0) {
			err = -2;
			break fail;
		    }
		    if(n == 0)
			return n;

		    header_done = false;
		    if(k != null) {
			ByteUtil.rc4(k, data, 59, n, data, 59);
			// The received MAC is saved at 0, then MD5 over secret, payload and the 4-byte
			// sequence number is recomputed in place at 59 and compared.
			System.arraycopy(data, 59, data, 0, 16);
			// The server MAC is computed on data.
			System.arraycopy(mac, 0, data, 59, 16);
			ByteUtil.putInt((int)seq, data, 59+n);
			ByteUtil.md5(w1, data, 59, 4+n, data, 59);
			if(ByteUtil.cmp(data, 0, data, 59, 16) == false) {
			    err = 20;
			    break fail;
			}
			n -= 16;
		    }
		    seq++;
		    if(enabled == false)
			return conn.read(data, DATA, n);
		    n += DATA;
		    break;
		}

		if(!header_done) {
		    // A pending renegotiation starts before the next header once its time is due or a cont
		    // was given; without one, conn.context is used.
		    if(reopen && timeout>=0) { 
			if(cont == null && (time == 0 || time<System.currentTimeMillis()))
			    cont = conn.context;

			if(cont != null) {
			    reopen = false;
			    if((n = conn.initialize(cont)) != 0)
				return n;
			    cont = null;
		        }
		    }
	    	    if((n=receive(data, HEAD, 5, timeout)) < 0) {
			err = -2;
			break fail;
		    }
		    if(n == 0)
			return n;

		    header_done = true;
		}
	        // The type is read before computeMac overwrites the header bytes.
	        protocol = data[HEAD];

	        if(next != 0 && next != protocol) {
		    err = 10;
		    break fail;
		}

		// compressed, encrypted and MAC'ed data
		if((protocol == 23 && enabled) 
		    // change cipher spec, alert or handshake message
		    || (protocol >= 20 && protocol <= 22)) {

		    l = ByteUtil.msbf2(data, HEAD+3);

		    // only major version 3 is accepted
		    if(data[HEAD+1] != 3) {
		        err = 10;
			break fail;
		    }

		    // Bodies over dataL grow the buffer once to 18432 bytes; anything larger is refused.
		    if(l > dataL) {
			if(l > 18432) {
			    err = 10;
			    break fail;
			}
			byte[] b = data;
			data = new byte[DATA+(dataL = 18432)];
			idata = data;
			System.arraycopy(b, 0, data, 0, DATA);
		    }
		    // Timeout 0 here means that once a header is in, the body is awaited without a
		    // deadline.
		    if((n=receive(data, DATA, l, 0)) < 0) {
			err = -2;
			break fail;
		    }

		    if(n == 0)
	    		return n;

		    header_done = false;
		    if(cipher != 0)
			// a negative length means malformed padding
			if((n = bulkCipher(n)) < 0) {
			    err = 10;
			    break fail;
			}

		    if(hash != 0) {
		    	// The MAC follows the payload; the recomputed one lands at mac[64] and is compared
		    	// over hash bytes.
		    	computeMac(n -= hash, mac, DATA-11, protocol);
		    	if(ByteUtil.cmp(data, DATA+n, mac, DATA-11, hash)
			    == false) {
			    err = 20;
			    break fail;
		        }
		    }
		    // Other record types fall through to handleRecord.
		    if(protocol == 23)
		    	return n+DATA;

		// SSL 2.0 compatible handshake record
		} else if((protocol&0x80) != 0 
		    && ((l=ByteUtil.msbf2(data, HEAD)&0x7fff) > 5 
			|| (l==3 && data[2]==0))) {
		    // The 5-byte header already holds the 2 length bytes and the first 3 body bytes, so
		    // l-3 more are read at DATA and conn gets the body from DATA-3; l 46 reads 43 more.
		    if(l > 5) {
			if(l > dataL) {
			    byte[] b = data;
			    data = new byte[dataL = 33792];
			    idata = data;
			    System.arraycopy(b, 0, data, 0, DATA);
			}
		        if((n=receive(data, DATA, l-3, timeout)) < 0) {
			    err = -2;
			    break fail;
			}
		        if(n == 0)
			    return n;
			header_done = false;
		    }
		    return conn.read(data, DATA-3, l);
		} else {
		    err = 10;
		    break fail;
		}

		// Zero or negative ends the loop; a positive value loops for a record of that type.
		if((next = conn.handleRecord(protocol, idata, 
			DATA, n)) <= 0)
		    return next;
	    }
    	} catch(InterruptedException e) {
	    // InterruptedException comes from term and reports 0; a socket timeout gives -3, which
	    // read turns into "Read timed out".
	    n = 0;
	} catch(InterruptedIOException e) {
	    n = -3;
	} catch(Exception e) {
	    n = conn.fail(-1, e);
	}
	return n;
	}
	// Record errors arrive here with their code: 10 for malformed, 20 for a MAC mismatch, -2 for
	// end of stream.
	return conn.fail(err, null);
    }

    synchronized SslInputStream getSSLInputStream() throws IOException
    {
	if(ssl_in == null || data_error == -1)
	    throw new IOException("Socket is closed");
	return ssl_in;
    }

    /**
     * Stops receiving and drops ssl_in so reads fail, then wakes waiters.
     */
    void terminate()
    {
	term = true;
	ssl_in = null;
	if(data_error == 0 || sync == false)
	    notifyAll();
    }

    /**
     * Copies up to n buffered bytes and returns their count; when none are left, it waits for the
     * reader thread or, in sync mode, receives the next record itself. Stored errors are reported:
     * -3 once as a timeout, -2 as end of stream (-1), others as conn.lastError. In sync mode with
     * n 0, one record is received and 0 returned, which renegotiate uses.
     */
    synchronized int read(byte[] buffer, int off, int n) throws IOException
    {
	while(true) {
	    if(ssl_in == null)
	        throw new IOException("Socket is closed");

	    // return already buffered application data first
	    if(data_len > 0) {
	        if(n > data_len-data_start)
		    n = data_len-data_start;
	        System.arraycopy(idata, data_start, buffer, off, n);
	        // Once drained, the buffer is reset so the next record lands at DATA.
	        if((data_start += n) == data_len) {
		    // all the app buffered data is consumed
		    data_len = 0;
		    data_start = DATA;
		    // wake up receiver thread
		    if(sync == false)
		        notifyAll();
	        }
	        return n;
	    }

	    if(data_error != 0) {
		if(data_error == -3) {
		    data_error = 0;
		    throw new InterruptedIOException("Read timed out");

		} else if(data_error == -2)
		    return -1;

	        throw conn.lastError instanceof IOException 
		    ? (IOException)conn.lastError 
		    : new IOException("SSL failure");
	    }
	    int len = conn.socket.soTimeout;
	    try {
	        // Waits up to the socket timeout for the reader thread; if it passes with nothing, -3
	        // is stored so the next pass throws a timeout.
	        if(sync == false || closing) {
	            if(len != 0) {
		        long time = System.currentTimeMillis()+len;
	  	        do {
		            wait(len);
		            if(data_len > 0 || data_error != 0)
			        break;
		            len = (int)(time-System.currentTimeMillis());
	  	        } while(len > 0);
		        if(data_len <= 0 && data_error == 0)
		            data_error = -3;
	            } else
		        wait();
	        } else if((data_len = receiveRecord(len)) < 0) {
		    data_error = data_len;
		    data_len = 0;
	        } else if(n == 0)
		     // if n == 0 (not to wait) then we're done
		    return 0;
		
	    } catch(InterruptedException e) {
		throw new IOException("Interrupted read");
	    }
	}
    }

    /**
     * In sync mode with nothing buffered, one record is tried without blocking (timeout -1) before
     * unread bytes are counted.
     */
    synchronized int available() throws IOException
    {
	if(ssl_in == null)
	    throw new IOException("Socket is closed");

	if(sync && data_len == 0 && data_error == 0)
	    if((data_len = receiveRecord(-1)) < 0) {
		data_error = data_len;
		data_len = 0;
	    } 
	if(data_error != 0) {
	    if(data_error == -2)
		return -1;
	    throw conn.lastError instanceof IOException 
			? (IOException)conn.lastError
			: new IOException("SSL failure");
	}
	return(data_len > 0 ? data_len-data_start : 0);
    }

    /**
     * The same bytes serve as the MAC secret and RC4 key. A reader restarts its sequence count at
     * 1 and gets a buffer for the largest SSL 2.0 record.
     */
    synchronized void updateV2(byte[] mac)
    {
	this.mac = mac;
        k = ByteUtil.rc4key(mac, 0, mac.length);
	w1 = new int[21];
	ByteUtil.md5Init(w1);

	if(role == 0) {
	    seq = 1;
	    data = idata = new byte[DATA+0x7fff];
	}
	// if client: data & idata have basically same values as in
	// initialization
    }
    
    /**
     * Sends each chunk of up to DATA_OUT_L bytes as an SSL 2.0 record with a high-bit 2-byte
     * length. Once keyed, the MD5 of secret, data and sequence goes before the data at 59, and MAC
     * and data are RC4-enciphered under a header at 57; 100 bytes send 118.
     */
    void writeV2(byte[] src, int pos, int len, int flush)
	throws IOException
    {	
	if(ssl_out == null)
	    throw new IOException();

	int len0;
	while(len > 0) {
	    len0 = len < DATA_OUT_L ? len : DATA_OUT_L;	
	    len -= len0;

	    System.arraycopy(src, pos, data, DATA, len0);
	    pos += len0;

	    if(k != null) {
		System.arraycopy(mac, 0, data, HEAD-11, 16);
		ByteUtil.putInt((int)seq, data, DATA+len0);

		ByteUtil.md5(w1, data, HEAD-11, len0+20, data, HEAD-11);
		ByteUtil.rc4(k, data, HEAD-11, 16+len0, data, HEAD-11);
		
		ByteUtil.msbf2((1<<15)|(16+len0), data, HEAD-13);
	    	out.write(data, HEAD-13, 18+len0);

	    } else {
		ByteUtil.msbf2((1<<15)|len0, data, DATA-2);
	    	out.write(data, DATA-2, 2+len0);
	    }
	    if(flush == 2)
		out.flush();
	    // seq counts every record, keyed or not.
	    seq++;
	}
    }
}
