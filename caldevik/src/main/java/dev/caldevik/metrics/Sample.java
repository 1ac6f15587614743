package dev.caldevik.metrics;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;

/**
 * One minute of server vitals, keyed on the epoch minute.
 *
 * {@code tps} is null while the tick loop is not advancing.
 */
final class Sample {

	/** {@code epochSecond / 60}. */
	final long minute;

	/** Null when there is no TPS reading for this minute. */
	final Double tps;
	final int players;
	final double heapUsedMb;
	final double heapMaxMb;
	final long worstTickMs;
	final boolean idle;

	Sample(long minute, Double tps, int players, double heapUsedMb, double heapMaxMb, long worstTickMs, boolean idle) {
		this.minute = minute;
		this.tps = tps;
		this.players = players;
		this.heapUsedMb = heapUsedMb;
		this.heapMaxMb = heapMaxMb;
		this.worstTickMs = worstTickMs;
		this.idle = idle;
	}

	/** Full hour number since the epoch ({@code epochSecond / 3600}); never a wall-clock hour-of-day. */
	long hour() {
		// Shares its units with HourTotals.hour, so the two compare directly.
		return minute / 60;
	}

	/** {@code time,tps,players,heap_used_mb,heap_max_mb,worst_tick_ms,idle} */
	String toCsv() {
		return Instant.ofEpochSecond(minute * 60).toString() + ","
				+ (tps == null ? "" : fmt(tps)) + "," + players + ","
				+ fmt(heapUsedMb) + "," + fmt(heapMaxMb) + "," + worstTickMs + "," + (idle ? 1 : 0);
	}

	/** Tolerant: a bad line becomes {@code null}, never an exception; missing numbers read as 0. */
	static Sample fromCsv(Map<String, String> row) {
		try {
			// Seconds are dropped, so a time mid-minute maps to its minute.
			long minute = Instant.parse(row.get("time")).getEpochSecond() / 60;
			return new Sample(minute,
					num(row.get("tps")),
					(int) Math.round(numOr(row.get("players"))),
					numOr(row.get("heap_used_mb")),
					numOr(row.get("heap_max_mb")),
					Math.round(numOr(row.get("worst_tick_ms"))),
					// A missing column reads as not idle.
					"1".equals(row.get("idle")));
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String fmt(double v) {
		// Locale.ROOT keeps a dot as the decimal mark; a comma would split the CSV cell.
		return String.format(Locale.ROOT, "%.1f", v);
	}

	static Double num(String v) {
		// Non-numeric text throws NumberFormatException, which fromCsv turns into a null row.
		return v == null || v.isEmpty() ? null : Double.valueOf(v);
	}

	private static double numOr(String v) {
		Double n = num(v);
		return n == null ? 0 : n;
	}
}
