/*
 * Holds the next reconnect delay and a pending flag. Callers use scheduleNext when a connection
 * closes, clearPending once that attempt has run, and reset after a login; all three lock the
 * instance, so close events on different threads see one shared state.
 */
package dev.caldevik.ws;

import java.util.Optional;

/**
 * The backoff between reconnect attempts: 1 s, then doubling up to a minute. At most one attempt
 * is pending at a time, and a successful login or a manual reconnect starts over from 1 s.
 */
final class Reconnect {
    private static final long FIRST_SECONDS = 1L;
    private static final long MAX_SECONDS = 60L;

    private long nextSeconds = FIRST_SECONDS;
    private boolean pending;

    /** The delay before the next attempt, marking it pending; empty while one already is. */
    synchronized Optional<Long> scheduleNext() {
        if (pending) return Optional.empty();
        pending = true;
        long delay = nextSeconds;
        // From 1 this yields 1, 2, 4, 8, 16, 32 and then 60 for every later attempt, so the value
        // never grows past the cap.
        nextSeconds = Math.min(MAX_SECONDS, nextSeconds * 2);
        return Optional.of(delay);
    }

    /** The pending attempt has run or was dropped; the next close may schedule another. */
    synchronized void clearPending() {
        pending = false;
    }

    /** Back to the shortest delay. */
    synchronized void reset() {
        // Leaves pending as it is; clearPending is still needed before another attempt can be
        // scheduled.
        nextSeconds = FIRST_SECONDS;
    }
}
