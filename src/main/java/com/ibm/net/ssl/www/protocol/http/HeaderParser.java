/*
 * Splits a header parameter string such as a=1, b="x y" into name/value pairs, parsing once in the
 * constructor. Names are lowercased and values keep their case without surrounding quotes. A bare
 * token with no '=' becomes a name with a null value. Callers then read pairs by index, or look up
 * a value by name, where the scan stops at the first slot with no name.
 */
package com.ibm.net.ssl.www.protocol.http;

public class HeaderParser {
    String input;
    /**
     * Rows of {name, value}, starting at 10 rows and growing by 10; rows past the parsed entries
     * stay null.
     */
    String[][] pairs;

    public HeaderParser(String header) {
        this.input = header;
        this.pairs = new String[10][2];
        this.parse();
    }

    /**
     * Traced on a=1, b="x y": '=' stores name "a", the comma stores value "1", the next '=' stores
     * name "b", and the closing quote stores "x y" and moves past the end. Spaces and commas
     * inside quotes stay in the value.
     */
    private void parse() {
        if (this.input == null) {
            return;
        }
        this.input = this.input.trim();
        char[] chars = this.input.toCharArray();
        int start = 0;
        int pos = 0;
        int count = 0;
        boolean inKey = true;
        boolean inQuote = false;
        int length = chars.length;
        while (pos < length) {
            // keep a free slot for this token and one for the token left at the end
            if (count + 1 >= this.pairs.length) {
                // With 10 rows this grows when count reaches 9.
                String[][] grown = new String[this.pairs.length + 10][2];
                System.arraycopy(this.pairs, 0, grown, 0, this.pairs.length);
                this.pairs = grown;
            }
            char c = chars[pos];
            if (c == '=' && !inQuote) {
                this.pairs[count][0] = new String(chars, start, pos - start).toLowerCase();
                inKey = false;
                pos++;
                start = pos;
            } else if (c == '"') {
                if (inQuote) {
                    this.pairs[count++][1] = new String(chars, start, pos - start);
                    inQuote = false;
                    // skip spaces and commas after the closing quote
                    while (++pos < length && (chars[pos] == ' ' || chars[pos] == ',')) {
                    }
                    inKey = true;
                    start = pos;
                } else {
                    inQuote = true;
                    pos++;
                    start = pos;
                }
            } else if ((c == ' ' || c == ',') && !inQuote) {
                if (inKey) {
                    this.pairs[count++][0] = new String(chars, start, pos - start).toLowerCase();
                } else {
                    this.pairs[count++][1] = new String(chars, start, pos - start);
                }
                while (pos < length && (chars[pos] == ' ' || chars[pos] == ',')) {
                    pos++;
                }
                inKey = true;
                start = pos;
            } else {
                pos++;
            }
        }
        // handle the token left at the end of the input
        pos--;
        if (pos > start) {
            if (!inKey) {
                if (chars[pos] == '"') {
                    this.pairs[count++][1] = new String(chars, start, pos - start);
                } else {
                    this.pairs[count++][1] = new String(chars, start, pos - start + 1);
                }
            } else {
                this.pairs[count][0] = new String(chars, start, pos - start + 1).toLowerCase();
            }
        } else if (pos == start) {
            if (!inKey) {
                if (chars[pos] == '"') {
                    this.pairs[count++][1] = String.valueOf(chars[pos - 1]);
                } else {
                    this.pairs[count++][1] = String.valueOf(chars[pos]);
                }
            } else {
                this.pairs[count][0] = String.valueOf(chars[pos]).toLowerCase();
            }
        }
    }

    /**
     * Returns null for an index past the array, and also for a negative index when the flag is
     * zero.
     */
    public String getName(int n) {
        if (ProtocolFlags.DISABLE_CODE_BLOCKS == 0 && n < 0) {
            return null;
        }
        if (n < this.pairs.length) {
            return this.pairs[n][0];
        }
        return null;
    }

    public String getValue(int n) {
        if (ProtocolFlags.DISABLE_CODE_BLOCKS == 0 && n < 0) {
            return null;
        }
        if (n < this.pairs.length) {
            return this.pairs[n][1];
        }
        return null;
    }

    public String getParameter(String key) {
        return this.getParameter(key, null);
    }

    /**
     * The key is lowercased to match the stored names, so the lookup ignores case. With duplicate
     * names the first one wins. When the flag is zero, a null key or reaching an empty row returns
     * defaultValue.
     */
    public String getParameter(String key, String defaultValue) {
        if (ProtocolFlags.DISABLE_CODE_BLOCKS == 0 && key == null) {
            return defaultValue;
        }
        String lowerKey = key.toLowerCase();
        int n = 0;
        while (ProtocolFlags.DISABLE_CODE_BLOCKS != 0 || n < this.pairs.length) {
            String name = this.pairs[n][0];
            if (ProtocolFlags.DISABLE_CODE_BLOCKS == 0 && name == null) {
                return defaultValue;
            }
            if (ProtocolFlags.DISABLE_CODE_BLOCKS != 0 || lowerKey.equals(this.pairs[n][0])) {
                return this.pairs[n][1];
            }
            ++n;
        }
        return defaultValue;
    }

    public int getIntParameter(String key, int defaultValue) {
        try {
            // A missing key yields the default as text, which parses back to the default. A value
            // that is not a number, or any other Throwable, also returns defaultValue.
            return Integer.parseInt(this.getParameter(key, String.valueOf(defaultValue)));
        }
        catch (Throwable throwable) {
            return defaultValue;
        }
    }
}
