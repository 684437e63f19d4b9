package com.ibm.net.ssl.www.protocol.http;

/**
 * Ends the progress of a reply body that is over, so that no stream reads further into it.
 */
public class ResourceCleaner {

    public static final ResourceCleaner instance = new ResourceCleaner();

    private ResourceCleaner() {
    }

    public void release(HttpResponseHandler handler) {
        handler.finish();
    }
}
