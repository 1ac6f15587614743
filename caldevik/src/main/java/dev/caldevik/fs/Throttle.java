/*
 * Pauses background file work for 25 ms per call while the tick source shows lag. It never pauses
 * on the main thread or without a tick source.
 */
package dev.caldevik.fs;

/** Lets long file work yield while the server is struggling to keep its tick rate. */
public final class Throttle {

    static final double MIN_TPS = 18.0;
    static final long STALE_TICK_NANOS = 100_000_000L;
    static final long PAUSE_MS = 25L;

    private final ServerLoad.Ticks ticks;
    private final ServerLoad.MainThread mainThread;

    public Throttle(ServerLoad.Ticks ticks, ServerLoad.MainThread mainThread) {
        this.ticks = ticks;
        this.mainThread = mainThread;
    }

    /** Sleeps a little when TPS is low or the last tick is overdue; never on the main thread. */
    public void breathe() {
        if (ticks == ServerLoad.Ticks.NONE || mainThread.isCurrent()) return;
        // Either test alone causes a pause: 19.5 TPS with the last tick 150 ms ago still sleeps.
        boolean lagging = ticks.tps() < MIN_TPS || System.nanoTime() - ticks.lastTickNanos() > STALE_TICK_NANOS;
        if (!lagging) return;
        try {
            Thread.sleep(PAUSE_MS);
        } catch (InterruptedException e) {
            // Restores the flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
