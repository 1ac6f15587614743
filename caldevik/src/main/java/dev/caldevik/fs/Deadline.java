package dev.caldevik.fs;

/** A point in wall-clock time after which a walk or search gives up. */
public final class Deadline {

    private final long endNanos;

    private Deadline(long endNanos) {
        this.endNanos = endNanos;
    }

    /** A deadline this many milliseconds from now. */
    public static Deadline in(long ms) {
        return new Deadline(System.nanoTime() + ms * 1_000_000L);
    }

    public boolean passed() {
        return System.nanoTime() - endNanos >= 0;
    }

    /**
     * The text as a CharSequence whose charAt throws {@link Expired} once the deadline passed, so a
     * regex that backtracks without end still stops. The clock is read every 4096 reads.
     */
    public CharSequence guard(CharSequence text) {
        return new Guarded(text);
    }

    /** Thrown when the deadline passed in the middle of a match. */
    public static final class Expired extends RuntimeException {
        public Expired() {
            super("deadline passed", null, false, false);
        }
    }

    private final class Guarded implements CharSequence {
        private final CharSequence text;
        private int reads;

        Guarded(CharSequence text) {
            this.text = text;
        }

        @Override public int length() {
            return text.length();
        }

        @Override public char charAt(int index) {
            if ((++reads & 4095) == 0 && passed()) throw new Expired();
            return text.charAt(index);
        }

        @Override public CharSequence subSequence(int start, int end) {
            return new Guarded(text.subSequence(start, end));
        }

        @Override public String toString() {
            return text.toString();
        }
    }
}
