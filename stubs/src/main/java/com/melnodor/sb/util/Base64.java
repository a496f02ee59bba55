/*
 * Stand-in for the engine's Base64 helper: a stream that encodes (option ENCODE) or decodes what
 * it reads, encoded text broken into 76-character lines unless DONT_BREAK_LINES is given, and
 * decoding of a byte range.
 */
package com.melnodor.sb.util;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

public final class Base64 {
    public static final int ENCODE = 1;
    public static final int DONT_BREAK_LINES = 8;

    private Base64() {
    }

    /** Decodes len bytes of Base64 text from off; line breaks are skipped. */
    public static byte[] decode(byte[] source, int off, int len) throws IOException {
        try {
            return java.util.Base64.getMimeDecoder().decode(java.util.Arrays.copyOfRange(source, off, off + len));
        } catch (IllegalArgumentException e) {
            throw new IOException("not Base64: " + e.getMessage(), e);
        }
    }

    /** Reads the whole wrapped stream at the first read, then serves it encoded or decoded. */
    public static class InputStream extends FilterInputStream {
        private final int options;
        private boolean converted;

        public InputStream(java.io.InputStream in, int options) {
            super(in);
            this.options = options;
        }

        private void convert() throws IOException {
            if (!converted) {
                byte[] all = in.readAllBytes();
                in.close();
                if ((options & ENCODE) == 0) {
                    all = decode(all, 0, all.length);
                } else if ((options & DONT_BREAK_LINES) != 0) {
                    all = java.util.Base64.getEncoder().encode(all);
                } else {
                    all = java.util.Base64.getMimeEncoder().encode(all);
                }
                in = new ByteArrayInputStream(all);
                converted = true;
            }
        }

        @Override
        public int read() throws IOException {
            convert();
            return in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            convert();
            return in.read(b, off, len);
        }
    }
}
