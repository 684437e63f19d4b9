package com.ibm.net.ssl.www.protocol.http;

/**
 * Progress of one reply body: the resource it is for, its content type, where it ends and how
 * much of it has been read. The reply streams stop at its end.
 */
public class HttpResponseHandler {

    private String resource;
    private String contentType;
    private int position;
    private int end;

    public void setResource(String resource, String contentType) {
        this.resource = resource;
        this.contentType = contentType;
    }

    /**
     * The body starts at start and has length bytes.
     */
    public void setRange(int start, int length) {
        position = start;
        end = start + length;
    }

    /**
     * The bytes of the body not read yet.
     */
    public int remaining() {
        return end - position;
    }

    void update(int count) {
        position += count;
    }

    /* The body ends at what has been read. */
    void finish() {
        end = position;
    }
}
