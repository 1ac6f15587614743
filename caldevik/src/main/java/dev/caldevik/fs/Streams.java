/*
 * Reads with a ceiling, in two ways. A gzip wrapper counts inflated bytes and throws past a limit.
 * A whole-stream UTF-8 read returns null instead of passing a cap.
 */
package dev.caldevik.fs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/** Capped reads. */
public final class Streams {

    private Streams() {
    }

    /** Thrown when a stream inflates past its cap. */
    public static final class TooLarge extends IOException {
        public TooLarge(long cap) {
            super("inflates to more than " + cap + " bytes");
        }
    }

    /** The inflated content of a gzip stream; reading past maxInflated bytes throws {@link TooLarge}. */
    public static InputStream gunzip(InputStream in, long maxInflated) throws IOException {
        // The GZIPInputStream constructor reads the header, so non-gzip input fails at this call
        // rather than on the first read.
        return new FilterInputStream(new GZIPInputStream(in)) {
            private long count;

            @Override public int read() throws IOException {
                int b = super.read();
                if (b >= 0) count(1);
                return b;
            }

            @Override public int read(byte[] buf, int off, int len) throws IOException {
                int n = super.read(buf, off, len);
                if (n > 0) count(n);
                return n;
            }

            private void count(int n) throws TooLarge {
                count += n;
                // Exactly maxInflated bytes pass. With 100, reads of 60 and 40 succeed, and one
                // byte more throws.
                if (count > maxInflated) throw new TooLarge(maxInflated);
            }
        };
    }

    /** The whole stream as UTF-8 text, or null when it holds more than cap bytes. */
    public static String readUtf8(InputStream in, long cap) throws IOException {
        // Asking for one byte past cap is how an oversize stream is told apart: with cap 10,
        // getting 11 bytes back means too large.
        byte[] bytes = in.readNBytes((int) Math.min(cap + 1, Integer.MAX_VALUE - 8));
        return bytes.length > cap ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
