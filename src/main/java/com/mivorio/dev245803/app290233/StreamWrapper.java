/*
 * Wraps any stream; only skip differs from FilterInputStream.
 */
package com.mivorio.dev245803.app290233;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets BitmapFactory skip over a network stream: skip() keeps going until n bytes are skipped or
 * the stream ends, where a plain stream may skip fewer bytes or none.
 */
final class StreamWrapper extends FilterInputStream {

    StreamWrapper(InputStream in) {
        super(in);
    }

    @Override
    public final long skip(long n) throws IOException {
        long skipped = 0L;
        while (skipped < n) {
            long step = in.skip(n - skipped);
            // A zero skip can mean a stall or the end, so one byte is read to tell them apart: -1
            // stops, otherwise that byte counts. For n = 100, skips of 60 and 0 followed by a read
            // byte give 61 and the loop goes on.
            if (step == 0L) {
                if (read() < 0) {
                    break;
                }
                step = 1L;
            }
            skipped += step;
        }
        return skipped;
    }
}
