package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Idle kept-alive connections, by protocol, host, port and the socket factory that made them.
 * A connection is handed out while it has been idle less than its keepAliveTimeout seconds
 * (5 when the reply gave none); one that waited longer is closed.
 */
public class KeepAliveCache {

    private final Map<List<Object>, Stack<Object>> idle = new HashMap<>();
    private final Map<Object, Long> since = new IdentityHashMap<>();

    /**
     * Takes an idle connection to the URL's server made by factory, or null.
     */
    public synchronized Object get(URL url, Object factory) {
        Stack<Object> connections = idle.get(key(url, factory));
        while (connections != null && !connections.isEmpty()) {
            HttpConnection connection = (HttpConnection) connections.pop();
            int timeout = connection.keepAliveTimeout > 0 ? connection.keepAliveTimeout : 5;
            if (System.currentTimeMillis() - since.remove(connection) < timeout * 1000L)
                return connection;
            connection.disconnect();
        }
        return null;
    }

    public synchronized void put(URL url, Object factory, Object connection) {
        idle.computeIfAbsent(key(url, factory), k -> new Stack<>()).push(connection);
        since.put(connection, System.currentTimeMillis());
    }

    private static List<Object> key(URL url, Object factory) {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        return Arrays.asList(url.getProtocol(), url.getHost().toLowerCase(), port, factory);
    }
}
