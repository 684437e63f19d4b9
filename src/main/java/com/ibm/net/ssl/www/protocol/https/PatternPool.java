package com.ibm.net.ssl.www.protocol.https;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host name patterns, each with a value. A pattern is a name, or a name with one '*' at its
 * start or end, which stands for any text.
 */
public class PatternPool {

    private final Map<String, Object> patterns = new LinkedHashMap<>();

    public synchronized void add(String pattern, Object value) throws PatternException {
        int star = pattern.indexOf('*');
        if (star != pattern.lastIndexOf('*') || (star > 0 && star < pattern.length() - 1))
            throw new PatternException(pattern);
        patterns.put(pattern, value);
    }

    /**
     * The value of the first pattern that matches the name, or null.
     */
    public synchronized Object match(String name) {
        for (Map.Entry<String, Object> e : patterns.entrySet()) {
            String p = e.getKey();
            if (p.startsWith("*") ? name.endsWith(p.substring(1))
                : p.endsWith("*") ? name.startsWith(p.substring(0, p.length() - 1))
                : name.equals(p))
                return e.getValue();
        }
        return null;
    }
}
