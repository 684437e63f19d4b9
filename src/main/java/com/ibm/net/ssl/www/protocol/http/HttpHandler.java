package com.ibm.net.ssl.www.protocol.http;

import java.net.URLStreamHandler;

/**
 * Base of the URL stream handlers whose connections are HttpConnection2s.
 */
public abstract class HttpHandler extends URLStreamHandler {
}
