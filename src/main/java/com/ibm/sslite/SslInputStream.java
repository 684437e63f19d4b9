/*
 * Presents a RecordLayer's decrypted data as a FileInputStream. Reads, available and skip go
 * through the layer. Close either closes the raw stream (pass-through) or ends the SSL connection,
 * then drops the layer so that later reads throw IOException. The base class only receives a
 * descriptor, and bulk reads are rebuilt on read(byte[], int, int).
 */
package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.IOException;

final class SslInputStream extends FileInputStream {
    /**
     * Shared by every read() call, which is why read() is synchronized.
     */
    private byte[] singleByte;

    private RecordLayer layer;

    SslInputStream(RecordLayer layer) throws IOException {
        // Takes the raw stream's descriptor when it is a FileInputStream, otherwise a new empty
        // one.
        super(layer.in instanceof FileInputStream ? ((FileInputStream) layer.in).getFD() : new java.io.FileDescriptor());
        this.layer = layer;
        this.singleByte = new byte[1];
    }

    public void close() throws IOException {
        boolean flag = KeyStoreError.controlFlag;
        RecordLayer current = this.layer;
        if (!flag) {
            if (current == null) {
                return;
            }
            // Pass-through streams close the raw stream instead of the SSL connection
            if (current.passThrough) {
                current.in.close();
            } else {
                current.conn.closeConnection();
            }
        } else {
            current.conn.closeConnection();
        }
        // Cleared after closing, so a second close returns at once and reads or available() throw
        // IOException.
        this.layer = null;
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public synchronized int read() throws IOException {
        int read = read(this.singleByte, 0, 1);
        int mask = -1;
        if (!KeyStoreError.controlFlag) {
            if (read == mask) {
                return -1;
            }
            // Masking restores 0..255, so a byte 0xF0, stored as -16, returns 240 and is not
            // mistaken for end of stream (-1).
            read = this.singleByte[0];
            mask = 255;
        }
        return read & mask;
    }

    public synchronized int read(byte[] buffer, int off, int len) throws IOException {
        RecordLayer current = this.layer;
        if (!KeyStoreError.controlFlag) {
            if (current == null) {
                throw new IOException();
            }
            current = this.layer;
        }
        return current.read(buffer, off, len);
    }

    public int available() throws IOException {
        RecordLayer current = this.layer;
        if (!KeyStoreError.controlFlag) {
            if (current == null) {
                throw new IOException();
            }
            current = this.layer;
        }
        return current.available();
    }

    // FileInputStream reads these through its descriptor, which this stream does not have
    public byte[] readAllBytes() throws IOException {
        return readNBytes(Integer.MAX_VALUE);
    }

    public byte[] readNBytes(int len) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads chunks of at most 8192 bytes until len is reached or the layer returns -1.
        // readAllBytes passes Integer.MAX_VALUE, so it reads to the end.
        for (int n; len > 0 && (n = read(buffer, 0, Math.min(buffer.length, len))) >= 0; len -= n)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Reads and counts single bytes, so skipping 3 of 5 waiting bytes returns 3. At end of stream
     * it returns fewer than count.
     */
    public long skip(long count) throws IOException {
        long skipped = 0;
        boolean check = !KeyStoreError.controlFlag;
        while (true) {
            if (check) {
                if (skipped < count && read() >= 0) {
                    check = false;
                    continue;
                }
                return skipped;
            }
            skipped++;
            check = true;
        }
    }

    protected void finalize() {
    }
}
