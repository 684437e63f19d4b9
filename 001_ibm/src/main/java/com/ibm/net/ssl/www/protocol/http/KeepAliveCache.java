package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Idle kept-alive connections, by protocol, host, port and the socket factory that made them.
 */
public class KeepAliveCache {

    private final Map<List<Object>, Stack<Object>> idle = new HashMap<>();

    /**
     * Takes an idle connection to the URL's server made by factory, or null.
     */
    public synchronized Object get(URL url, Object factory) {
        Stack<Object> connections = idle.get(key(url, factory));
        return connections == null || connections.isEmpty() ? null : connections.pop();
    }

    public synchronized void put(URL url, Object factory, Object connection) {
        idle.computeIfAbsent(key(url, factory), k -> new Stack<>()).push(connection);
    }

    private static List<Object> key(URL url, Object factory) {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        return Arrays.asList(url.getProtocol(), url.getHost().toLowerCase(), port, factory);
    }
}
