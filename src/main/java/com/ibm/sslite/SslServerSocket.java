/*
 * Listens like a plain ServerSocket, but hands each accepted connection back wrapped in an
 * SslSocket that carries this server's SessionCache and context object. The three constructors
 * mirror ServerSocket's port, backlog and bind-address forms and store the two extra values as
 * given. The accessors return those stored values unchanged.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SslServerSocket extends ServerSocket {
    private SessionCache config;
    private Object context;

    // XOR-decodes an obfuscated string with a repeating five-value key
    private static String decode(String str) {
        // Each character is XORed with a key chosen by its index modulo 5, so the key pattern
        // repeats every five characters. Applying the function twice returns the input.
        char[] chars = str.toCharArray();
        int length = chars.length;
        int i = 0;
        boolean check = true;
        while (true) {
            if (check) {
                if (i >= length) {
                    return new String(chars);
                }
                check = false;
                continue;
            }
            int key;
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
            check = true;
        }
    }

    public SslServerSocket(int port, SessionCache sessionCache, Object context) throws IOException {
        super(port);
        // Stored without checks, and passed unchanged to every socket that accept creates.
        this.config = sessionCache;
        this.context = context;
    }

    public SslServerSocket(int port, int backlog, InetAddress inetAddress, SessionCache sessionCache, Object context) throws IOException {
        super(port, backlog, inetAddress);
        this.config = sessionCache;
        this.context = context;
    }

    public SslServerSocket(int port, int backlog, SessionCache sessionCache, Object context) throws IOException {
        super(port, backlog);
        this.config = sessionCache;
        this.context = context;
    }

    public Socket accept() throws IOException {
        // Blocks as ServerSocket.accept does, then wraps the result. As a result, every connection
        // from this server shares one SessionCache and one context object.
        return new SslSocket(super.accept(), false, this.config, true, this.context);
    }

    public SessionCache getConfig() {
        return this.config;
    }

    public Object getContext() {
        return this.context;
    }

    public String toString() {
        // Prefixes the plain ServerSocket description with the result of decode.
        return new StringBuffer(decode("")).append(super.toString()).append("").toString();
    }
}
