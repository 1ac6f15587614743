package dev.caldevik.utils;

import dev.caldevik.fs.ServerLoad;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps a ring of wall-clock tick times and the longest nanosecond gap between ticks. run must be
 * called once per tick from a single thread, because currentTick and previousNanos are plain
 * fields.
 */
public class TpsTracker implements Runnable, ServerLoad.Ticks {

    private final long[] tickHistory = new long[600]; // Store last 30 seconds (20 ticks/sec * 30 sec)
    private int currentTick = 0;
    private long previousNanos;
    private volatile long lastTickNanos = System.nanoTime();
    // Longest gap between two consecutive ticks since takeLongestGapNanos last
    // drained it. CAS max-accumulate, so no lock is needed between the ticking
    // thread and the reader.
    private final AtomicLong longestGap = new AtomicLong();
    // Drained separately by takeLongestGapForMetricsNanos, so the two readers
    // don't take each other's windows.
    private final AtomicLong longestGapForMetrics = new AtomicLong();

    @Override
    public void run() {
        long now = System.nanoTime();
        // The first tick has no predecessor, so it records no gap.
        if (previousNanos != 0L) {
            long gap = now - previousNanos;
            longestGap.accumulateAndGet(gap, Math::max);
            longestGapForMetrics.accumulateAndGet(gap, Math::max);
        }
        previousNanos = now;
        lastTickNanos = now;
        tickHistory[currentTick % tickHistory.length] = System.currentTimeMillis();
        currentTick++;
    }

    @Override public double tps() { return getTPS(); }

    @Override public long takeLongestGapNanos() { return longestGap.getAndSet(0L); }

    /** Longest recent tick stall for the metrics recorder. Has its own window
     *  so it doesn't steal the one read by takeLongestGapNanos. */
    public long takeLongestGapForMetricsNanos() { return longestGapForMetrics.getAndSet(0L); }

    @Override public long lastTickNanos() { return lastTickNanos; }

    /** Rolling average over the last 100 ticks (~5 seconds). */
    public double getTPS() { return getTPS(100); }

    /** Average TPS over the last `ticks` ticks. */
    public double getTPS(int ticks) {
        if (currentTick <= ticks) return 20.0; // Default to max TPS if we haven't run long enough
        // The slot holds the tick that came `ticks` before the newest. For example, with
        // currentTick=700 and ticks=100, target=599. At 20 TPS that slot is about 5000 ms old, so
        // the result is 100/5.0 = 20.
        int target = (currentTick - 1 - ticks) % tickHistory.length;
        // Java's % keeps the sign of the left operand, so a negative remainder is moved back into
        // range.
        if (target < 0) target += tickHistory.length;
        long now = System.currentTimeMillis();
        long elapsed = now - tickHistory[target];
        return ticks / (elapsed / 1000.0);
    }
}
