/*
 * Presents a RecordLayer as a FileOutputStream. Writes become application-data records, and flush
 * and close go to the layer, or straight to the raw stream when the layer is pass-through. After a
 * connection close the layer is dropped, so later writes and flushes throw IOException. The base
 * class gets the raw stream's descriptor or a new empty one.
 */
package com.ibm.sslite;

import java.io.FileOutputStream;
import java.io.IOException;

final class SslOutputStream extends FileOutputStream {

    private RecordLayer layer;

    private byte[] singleByte = new byte[1];

    SslOutputStream(RecordLayer layer) throws IOException {
        super(layer.out instanceof FileOutputStream ? ((FileOutputStream) layer.out).getFD() : new java.io.FileDescriptor());
        this.layer = layer;
    }

    public void close() throws IOException {
        boolean flag = KeyStoreError.controlFlag;
        RecordLayer current = this.layer;
        if (!flag) {
            // Pass-through streams close the raw stream instead of the SSL connection
            if (current != null && current.passThrough) {
                this.layer.out.close();
                // Returns before the layer is cleared, so later calls still go to the raw stream.
                return;
            }
            current = this.layer;
        }
        if (!flag) {
            if (current == null) {
                return;
            }
            current = this.layer;
        }
        // Ends the SSL connection, then drops the layer so a repeated close returns at once.
        current.conn.closeConnection();
        this.layer = null;
    }

    public synchronized void flush() throws IOException {
        boolean flag = KeyStoreError.controlFlag;
        RecordLayer current = this.layer;
        if (!flag) {
            if (current != null && current.passThrough) {
                this.layer.out.flush();
                return;
            }
            current = this.layer;
        }
        if (!flag) {
            if (current == null) {
                throw new IOException();
            }
            current = this.layer;
        }
        current.flush();
    }

    public synchronized void write(int i) throws IOException {
        // Keeps only the low 8 bits of i. The shared buffer is why this method is synchronized.
        this.singleByte[0] = (byte) i;
        write(this.singleByte, 0, 1);
    }

    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    public synchronized void write(byte[] buffer, int off, int len) throws IOException {
        boolean flag = KeyStoreError.controlFlag;
        RecordLayer current = this.layer;
        if (!flag) {
            if (current != null && current.passThrough) {
                this.layer.out.write(buffer, off, len);
                return;
            }
            current = this.layer;
        }
        if (!flag) {
            if (current == null) {
                throw new IOException();
            }
            current = this.layer;
        }
        // Content type 23 marks application data in SSL/TLS records.
        current.write(23, buffer, off, len, 1);
    }

    protected void finalize() {
    }
}
