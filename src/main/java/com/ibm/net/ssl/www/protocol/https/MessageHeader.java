package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The header lines of an HTTP request or reply, in order, as key and value. The request line
 * or status line has no key and stands first.
 */
public class MessageHeader {

    private final List<String[]> lines = new ArrayList<>();

    /**
     * The value of the first line with the key (any case), or of the line without a key.
     */
    public synchronized String findValue(String key) {
        String[] line = find(key);
        return line == null ? null : line[1];
    }

    /* The first line with the key (any case), or the line without a key; null if none. */
    private String[] find(String key) {
        for (String[] line : lines)
            if (key == null ? line[0] == null : key.equalsIgnoreCase(line[0]))
                return line;
        return null;
    }

    public synchronized String getKey(int n) {
        return n >= 0 && n < lines.size() ? lines.get(n)[0] : null;
    }

    public synchronized String getValue(int n) {
        return n >= 0 && n < lines.size() ? lines.get(n)[1] : null;
    }

    /**
     * Sets the value of the first line with the key, or adds the line: last, or first when it
     * has no key.
     */
    public synchronized void set(String key, String value) {
        String[] line = find(key);
        if (line != null)
            line[1] = value;
        else
            lines.add(key == null ? 0 : lines.size(), new String[] { key, value });
    }

    public synchronized void reset() {
        lines.clear();
    }

    /**
     * Writes the lines and the empty line that ends them.
     */
    public synchronized void print(PrintStream out) {
        for (String[] line : lines)
            out.print((line[0] == null ? line[1] : line[0] + ": " + line[1]) + "\r\n");
        out.print("\r\n");
        out.flush();
    }

    /**
     * Adds the lines read up to the empty line that ends them. A line without a key
     * (no colon, or a space before it) is kept whole, as a status line is.
     */
    public void parseHeader(InputStream in) throws IOException {
        for (String line; (line = readLine(in)) != null && line.length() > 0; ) {
            int colon = line.indexOf(':');
            boolean keyed = colon > 0 && line.lastIndexOf(' ', colon) < 0;
            String[] entry = keyed ? new String[] { line.substring(0, colon), line.substring(colon + 1).trim() }
                                   : new String[] { null, line };
            synchronized (this) {
                lines.add(entry);
            }
        }
    }

    /**
     * Reads one line, without its line end, byte by byte so that nothing after it is read;
     * null at the end of the stream.
     */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n')
            line.append((char) c);
        if (c < 0 && line.length() == 0)
            return null;
        int end = line.length();
        return end > 0 && line.charAt(end - 1) == '\r' ? line.substring(0, end - 1) : line.toString();
    }
}
