/*
 * Wraps the feed's input stream and rewrites each chunk in place as it is read: read(byte[], int,
 * int) fetches bytes from the wrapped stream and filter compacts them toward off. The started flag
 * is shared across calls, so leading bytes are dropped only until the first kept byte of the whole
 * stream, and the control-byte rule applies to everything after.
 */
package com.mivorio.dev245803.app290233;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cleans a feed before the XML parser sees it: drops a UTF-8 byte order mark and any whitespace
 * before the first '<', and turns the control bytes that XML forbids into spaces.
 */
final class StreamFilter extends FilterInputStream {
    /**
     * Set once at the first kept byte and never reset.
     */
    private boolean started = false;

    StreamFilter(InputStream in) {
        super(in);
    }

    @Override
    public final int read() throws IOException {
        byte[] b = new byte[1];
        // Masking with 0xff returns 0 to 255 as InputStream requires, not a negative byte.
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        int out = off;
        // A chunk may be dropped entirely, for example one holding only whitespace; looping
        // prevents returning 0 bytes, which callers could take as no progress.
        while (out == off) {
            int n = in.read(b, off, len);
            // -1 at end of stream, or 0 when len is 0, is passed through unchanged.
            if (n <= 0) {
                return n;
            }
            out = filter(b, off, n);
        }
        return out - off;
    }

    /**
     * Filters n bytes in place from off and returns the end of the kept bytes.
     */
    private int filter(byte[] b, int off, int n) {
        int out = off;
        for (int i = off; i < off + n; i++) {
            int c = b[i] & 0xff;
            if (!started) {
                // Leading BOM bytes (EF BB BF) and whitespace are dropped.
                if (c == 0xef || c == 0xbb || c == 0xbf || c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                    continue;
                }
                started = true;
            }
            // For example 0x0B becomes a space; tab, CR and LF are kept, and bytes of 0x80 and
            // above, including all multi-byte UTF-8 sequences, pass unchanged.
            if (c < 0x20 && c != '\t' && c != '\r' && c != '\n') {
                c = ' ';
            }
            b[out++] = (byte) c;
        }
        return out;
    }
}
