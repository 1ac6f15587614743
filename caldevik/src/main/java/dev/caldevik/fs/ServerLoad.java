/*
 * Bundles what the throttle reads: a tick source giving rate and timing, and the one thread that
 * must never be slowed.
 */
package dev.caldevik.fs;

/** What the file service knows about how busy the server is. */
public final class ServerLoad {

    private ServerLoad() {
    }

    /** The server's tick rhythm. */
    public interface Ticks {
        double tps();

        /** The longest gap between two ticks since the last call, in nanoseconds. */
        long takeLongestGapNanos();

        /** System.nanoTime() of the latest tick. */
        long lastTickNanos();

        /** No tick source: TPS unknown, never throttled. */
        Ticks NONE = new Ticks() {
            // Reports a full 20 TPS and a tick at the very moment of asking, so it never shows
            // lag.
            @Override public double tps() { return 20.0; }
            @Override public long takeLongestGapNanos() { return 0L; }
            @Override public long lastTickNanos() { return System.nanoTime(); }
        };
    }

    /** The server's main thread, which is never made to wait. */
    public static final class MainThread {
        /**
         * current() captures whichever thread calls it, so it must be built on the main thread to
         * mean the main thread.
         */
        private final Thread thread;

        private MainThread(Thread thread) {
            this.thread = thread;
        }

        /** The calling thread. */
        public static MainThread current() {
            return new MainThread(Thread.currentThread());
        }

        /** No known main thread. */
        public static MainThread none() {
            return new MainThread(null);
        }

        public boolean isCurrent() {
            // With none() this compares against null, so it is always false.
            return Thread.currentThread() == thread;
        }
    }
}
