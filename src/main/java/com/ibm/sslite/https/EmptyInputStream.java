/*
 * Supplies an input stream that is permanently at end of data: nothing is ever available and every
 * read returns -1.
 */
package com.ibm.sslite.https;

import java.io.InputStream;

/**
 * InputStream that has no data.
 */
class EmptyInputStream extends InputStream {
        @Override
        public int available() {
            return 0;
        }
        @Override
        public int read() {
            return -1;
        }                         
}
