/*
 * Wraps the byte range [start, end) of an array and reads it as nested length-prefixed encoded
 * data. readName walks that structure to fetch the string of a chosen attribute, with ByteUtil and
 * SignerBase passing a second position back through a one-element int array.
 */
package com.ibm.sslite;

public class ByteSlice {
    public static final int HASH_SEED = -863829813;
    public static final int COMMON_NAME = 316532;
    public static final int SERIAL_NUMBER = 316534;
    public static final int COUNTRY = 316535;
    public static final int LOCALITY = 316536;
    public static final int STATE = 316537;
    public static final int STREET = 316538;
    public static final int ORGANIZATION = 316539;
    public static final int ORGANIZATIONAL_UNIT = 316540;
    public static final int TITLE = 316541;
    public static final int POSTAL_CODE = 316546;
    public static final int OBJECT_CLASS = 316529;

    byte[] data;
    int end;
    int start;

    /**
     * A negative length makes the slice use the whole array's length as its length.
     */
    public ByteSlice(byte[] data, int start, int length) {
        if (length < 0) {
            length = data.length;
        }
        this.data = data;
        this.end = start + length;
        this.start = start;
    }

    public ByteSlice(String str) {
        this.data = ObjectCodec.encode(str);
        this.end = this.data.length;
        this.start = 0;
    }

    /**
     * index picks the match: 0 returns the first element whose tag equals tag, 1 the second, and
     * so on. Null comes back if the range runs out first.
     */
    public String readName(int tag, int index) {
        int[] tmp = new int[1];
        // decodeLength returns where the outer element's content begins and leaves that element's
        // end in tmp[0], which bounds the scan.
        int p = ByteUtil.decodeLength(this.data, this.start, tmp);
        int end = tmp[0];

        while (p < end) {
            int content = ByteUtil.decodeLength(this.data, p, tmp);
            // A SET (0x31) is entered so that its attribute sequences are walked in turn
            if (this.data[p] == 49) {
                p = content;
                continue;
            }
            // Any other element is skipped whole, its end taken from tmp before readTag overwrites
            // tmp.
            p = tmp[0];
            if (SignerBase.readTag(this.data, content, tmp) != tag) {
                continue;
            }

            index--;
            if (index < 0) {
                return SignerBase.readString(0, null, this.data, tmp[0], tmp);
            }
        }
        return null;
    }

    public byte[] toByteArray() {
        byte[] out = new byte[this.end - this.start];
        System.arraycopy(this.data, this.start, out, 0, out.length);
        return out;
    }

    public boolean contentEquals(ByteSlice other) {
        if (other == null) {
            return false;
        }

        int size = other.end - other.start;
        if (size != this.end - this.start) {
            return false;
        }

        byte[] thisData = this.data;
        int thisStart = this.start;

        byte[] otherData = other.data;
        int otherStart = other.start;

        // Empty slices compare equal. For three equal bytes index steps 2, 1, 0, -1, while a
        // mismatch stops it at 0 or above.
        int index = this.end - this.start;
        while (--index >= 0 && thisData[thisStart++] == otherData[otherStart++]) {
        }

        return index < 0;
    }

    public String toString() {
        return ObjectCodec.decode(this.data, this.start);
    }
}
