package com.ibm.sslite;

import java.io.FileOutputStream;
import java.io.IOException;

final class SslOutputStream extends FileOutputStream {

    private RecordLayer layer;

    private byte[] singleByte = new byte[1];

    SslOutputStream(RecordLayer layer) throws IOException {
        super(layer.output instanceof FileOutputStream ? ((FileOutputStream) layer.output).getFD() : null);
        this.layer = layer;
    }

    public void close() throws IOException {
        boolean flag = KeyStoreError.controlFlag;
        RecordLayer current = this.layer;
        if (!flag) {
            // Pass-through streams close the raw stream instead of the SSL connection
            if (current != null && current.passThrough) {
                this.layer.output.close();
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
        current.connection.closeConnection();
        this.layer = null;
    }

    public synchronized void flush() throws IOException {
        boolean flag = KeyStoreError.controlFlag;
        RecordLayer current = this.layer;
        if (!flag) {
            if (current != null && current.passThrough) {
                this.layer.output.flush();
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
                this.layer.output.write(buffer, off, len);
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
        current.writeRecord(23, buffer, off, len, 1);
    }

    protected void finalize() {
    }
}
