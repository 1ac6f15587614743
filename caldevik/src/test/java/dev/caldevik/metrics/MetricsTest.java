/*
 * Drives a MetricsRecorder through twelve samples one simulated minute apart, fed by a fixed
 * Source. It then checks three things: the per-day minute CSV, bucketed queries over the live
 * minutes, and, once close has rolled the minutes up into the monthly hour file, week-long
 * queries. The hand-made Clock returns the mutable field now, so advancing now between sample
 * calls is what moves time for both the recorder and the Source.
 */
package dev.caldevik.metrics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Objects;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class MetricsTest {

    @TempDir
    Path dir;

    /**
     * Starts 30 seconds into a minute, so every sample falls mid-minute and 10:00:30 lands in the
     * bucket that starts at 10:00:00, as the first-bucket assertion expects.
     */
    private Instant now = Instant.parse("2026-12-15T10:00:30Z");

    private final Clock clock = new Clock() {
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    };

    @Test
    void aSampleAMinuteIsWrittenRolledUpOnCloseAndQueriedInBuckets() throws Exception {
        MetricsRecorder recorder = new MetricsRecorder(dir, new MetricsRecorder.Source() {
            @Override public Double tps() { return 19.5; }
            // Epoch minutes mod 60 is the minute of the hour in UTC; the samples run 10:00:30 to
            // 10:11:30, so exactly one of the twelve, at 10:07:30, reports a stalled loop.
            @Override public boolean ticking() { return now.getEpochSecond() / 60 % 60 != 7; }
            @Override public long takeWorstTickNanos() { return 80_000_000L; }
            @Override public int players() { return 3; }
        }, clock, Logger.getLogger("metrics-test"));
        for (int i = 0; i < 12; i++) {
            recorder.sample();
            now = now.plusSeconds(60);
        }
        // Only a lower bound on the line count is checked, not exactly twelve.
        assertTrue(Files.readString(dir.resolve("metrics/minute/2026-12-15.csv")).lines().count() > 10);

        // Asks for the last hour in 5-minute steps, ending at now, which after the loop is
        // 10:12:30.
        MetricsQuery.Result tps = MetricsQuery.run(recorder, MetricsQuery.Series.TPS, 1, 5, now);
        assertEquals(5, tps.stepMinutes);
        MetricsQuery.Bucket first = tps.buckets.stream().filter(b -> b.avg != null).findFirst().orElseThrow();
        assertEquals(Instant.parse("2026-12-15T10:00:00Z").getEpochSecond() / 60, first.startMinute);
        assertEquals(19.5, first.avg, 0.001);
        // Minute 7 the loop stood still: its TPS is left out and the minute counts as idle.
        assertEquals(1, tps.buckets.stream().mapToInt(b -> b.idleMinutes).sum());
        assertNotNull(tps.recordedSinceMinute);

        recorder.close();
        assertTrue(Files.exists(dir.resolve("metrics/hour/2026-12.csv")));
        // A 168-hour window with no step given; the query chooses 180-minute buckets for it.
        MetricsQuery.Result week = MetricsQuery.run(recorder, MetricsQuery.Series.PLAYERS, 168, null, now);
        assertEquals(180, week.stepMinutes);
        assertEquals(3.0, week.buckets.stream().map(b -> b.avg).filter(Objects::nonNull).findFirst().orElseThrow(), 0.001);
        // The Source reports 80,000,000 ns as its worst tick, and the series returns 80.0, so
        // worst-tick values come back in milliseconds.
        assertEquals(80.0, MetricsQuery.run(recorder, MetricsQuery.Series.WORST_TICK, 168, null, now)
                .buckets.stream().map(b -> b.max).filter(Objects::nonNull).findFirst().orElseThrow(), 0.001);
    }
}
