package com.ibm.net.ssl.www.protocol.http;

public class HeaderParser {
    String input;
    String[][] pairs;

    public HeaderParser(String string) {
        this.input = string;
        this.pairs = new String[10][2];
        this.parse();
    }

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

    public String getParameter(String string) {
        return this.getParameter(string, null);
    }

    public String getParameter(String string, String string2) {
        if (ProtocolFlags.DISABLE_CODE_BLOCKS == 0 && string == null) {
            return string2;
        }
        String string3 = string.toLowerCase();
        int n = 0;
        while (ProtocolFlags.DISABLE_CODE_BLOCKS != 0 || n < this.pairs.length) {
            String string4 = this.pairs[n][0];
            if (ProtocolFlags.DISABLE_CODE_BLOCKS == 0 && string4 == null) {
                return string2;
            }
            if (ProtocolFlags.DISABLE_CODE_BLOCKS != 0 || string3.equals(this.pairs[n][0])) {
                return this.pairs[n][1];
            }
            ++n;
        }
        return string2;
    }

    public int getIntParameter(String string, int n) {
        try {
            return Integer.parseInt(this.getParameter(string, String.valueOf(n)));
        }
        catch (Throwable throwable) {
            return n;
        }
    }
}
