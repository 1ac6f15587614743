/*
 * Splits a UTF-8 stream into lines one call at a time. next() clears the shared head, then takes
 * chars from an 8192-char block refilled from the reader, keeping at most window of them while
 * counting all. length(), chars() and last() describe only the line the latest next() produced.
 */
package dev.caldevik.fs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads UTF-8 text line by line, holding at most a window of each line's head, so one huge line
 * costs no more memory than a short one. Lines end at \n (a \r before it stays in the line); like
 * a split, the text after the last \n is one more line, possibly empty.
 */
public final class LineReader implements Closeable {

    private final Reader reader;
    private final int window;
    /**
     * pos is the next unread char and lim how many the last refill decoded, so pos == lim means
     * the block is spent.
     */
    private final char[] buf = new char[8192];
    private final StringBuilder head = new StringBuilder();
    private int pos;
    private int lim;
    private long length;
    private boolean done;

    public LineReader(InputStream in, int window) {
        this.reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        this.window = window;
    }

    /** Moves to the next line; false once the text is used up. */
    public boolean next() throws IOException {
        if (done) return false;
        // head is reused, so a CharSequence taken from chars() changes once this runs.
        head.setLength(0);
        length = 0;
        while (true) {
            if (pos == lim) {
                // read gives -1 at the end, and clamping it to 0 lets one test cover both the end
                // and an empty refill.
                lim = Math.max(reader.read(buf), 0);
                pos = 0;
                // Text "a\nb" yields "a", then "b" with last() true. Text "a\n" yields "a", then
                // an empty last line. Empty input yields one empty last line.
                if (lim == 0) {
                    done = true;
                    return true;
                }
            }
            char c = buf[pos++];
            if (c == '\n') return true;
            // Chars past the window are dropped but still counted, so with window 3 the line
            // "abcdef" gives chars "abc" and length 6.
            if (head.length() < window) head.append(c);
            length++;
        }
    }

    /** The whole line's length in chars, even where it is longer than the window. */
    public long length() {
        return length;
    }

    /** True for the text's last piece, the one no \n ends. */
    public boolean last() {
        return done;
    }

    /** The line's head: at most window chars. */
    public CharSequence chars() {
        return head;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
