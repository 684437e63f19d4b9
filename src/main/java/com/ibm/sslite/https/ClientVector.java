package com.ibm.sslite.https;

import java.util.Stack;

/**
 * Per-{@link KeepAliveKey} connection pool.
 */
class ClientVector extends Stack implements Runnable {
	private KeepAliveCache cache;
	private KeepAliveKey key;
	HttpsClient[] inUse;
	private int num;
	private int nap;
        
	/**
	 * inUse starts with room for KeepAliveCache.MAXCONNS clients, which resetProperties keeps at 1
	 * or more.
	 */
	ClientVector(KeepAliveCache cache, KeepAliveKey key, int nap) {
	    this.cache = cache;
	    this.key = key;
	    this.nap = nap;
	    this.inUse = new HttpsClient[KeepAliveCache.MAXCONNS];
	}

	/**
	 * Hands out the most recently returned idle client and records it in inUse. Returns null when
	 * none is idle. The table doubles when full, e.g. 2 slots grow to 4.
	 */
	synchronized HttpsClient get() {
	    if (empty())	            
	        return null;
	    HttpsClient c = (HttpsClient) pop();
	    if (inUse.length == num) {
		// grow the in-use table
		HttpsClient[] tmp = new HttpsClient[num * 2];
		System.arraycopy(inUse, 0, tmp, 0, inUse.length);
		inUse = tmp;
	    }
	    inUse[num++] = c;
	    return c;
	}

	// returns a client from the in-use table to the idle stack
	synchronized void put(HttpsClient h) {
	    // num counts down only for a client found in inUse, whose slot the last one in use
	    // fills. h is pushed even if it is not found in inUse.
	    for (int i = 0; i < inUse.length; i++) {
		if (inUse[i] == h) {
		    inUse[i] = inUse[--num];
		    inUse[num] = null;
		    break;
		}
	    }
	    push(h);
	    notifyAll();
	}

	public void run() {
	    int nsize;
	    for (;;) {
	        try {
	            // Interrupts are ignored, so the pool is checked once every nap milliseconds.
	            Thread.sleep(nap);
	        } catch (InterruptedException e) {}
                    
	        synchronized (this) {
	            // close all idle connections
	            for (int i = 0; i < this.size(); i++) {
	                HttpsClient h = (HttpsClient) elementAt(i);
	                h.closeServer();
	            }
	            removeAllElements();
                       
	            // Once nothing is in use, the vector leaves the cache and this thread ends.
	            if (num == 0) {
	                cache.removeVector(key);
	                return;
                    }
                }	         
                   
                // give back in-use clients whose streams are ready to finish
	        synchronized (this) {
	            for (int i = 0; i < inUse.length; i++) { 
	                HttpsClient h = inUse[i];
	                if (h != null && h.kas.hurry()) {
	                    put(h);
	                }
	            }
	        }
        
	        synchronized (this) {
	            nsize = size() + num;
	        }

	        if (nsize == 0) {
	            cache.removeVector(key);
	            return;
	        }
	    }
	}
}
