package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayOutputStream;

/**
 * The body of a request, kept until the request is written; HttpConnection writes it again
 * when it retries the request.
 */
public class SocketConnection extends ByteArrayOutputStream {
}
