package dev.caldevik.metrics;

import java.time.Instant;
import java.util.Map;

/**
 * One clock hour's worth of minute {@link Sample}s, folded together as minutes arrive. The same
 * accumulator covers the open hour in memory and a closed hour read back from
 * {@code hour/YYYY-MM.csv}: averages, min/max envelopes and idle minutes.
 */
final class HourTotals {

	/** Full hour number since the epoch ({@code epochSecond / 3600}); never a wall-clock hour-of-day. */
	final long hour;

	int samples;
	int idleMinutes;
	int tpsCount;
	double tpsSum;
	/**
	 * Stays null until a minute with a TPS reading arrives; an hour with no TPS reading writes
	 * empty tps cells.
	 */
	Double tpsMin;
	Double tpsMax;
	double playersSum;
	/**
	 * Starts at Integer.MAX_VALUE so the first sample always sets it, and merging an empty
	 * instance leaves it unchanged. An hour with no samples still holds MAX_VALUE, so it must
	 * never be written out.
	 */
	int playersMin = Integer.MAX_VALUE;
	int playersMax;
	double heapSum;
	double heapMax;
	double heapLimit;
	long worstTickMs;

	HourTotals(long hour) {
		this.hour = hour;
	}

	void add(Sample s) {
		samples++;
		if (s.idle) {
			idleMinutes++;
		}
		if (s.tps != null) {
			tpsCount++;
			tpsSum += s.tps;
			tpsMin = tpsMin == null ? s.tps : Math.min(tpsMin, s.tps);
			tpsMax = tpsMax == null ? s.tps : Math.max(tpsMax, s.tps);
		}
		playersSum += s.players;
		playersMin = Math.min(playersMin, s.players);
		playersMax = Math.max(playersMax, s.players);
		heapSum += s.heapUsedMb;
		heapMax = Math.max(heapMax, s.heapUsedMb);
		// The configured heap cap, not the used heap.
		heapLimit = Math.max(heapLimit, s.heapMaxMb);
		worstTickMs = Math.max(worstTickMs, s.worstTickMs);
	}

	/** Fold another hour in - used when the open hour and a closed hour for the same bucket meet. */
	void merge(HourTotals o) {
		samples += o.samples;
		idleMinutes += o.idleMinutes;
		tpsCount += o.tpsCount;
		tpsSum += o.tpsSum;
		if (o.tpsMin != null) {
			tpsMin = tpsMin == null ? o.tpsMin : Math.min(tpsMin, o.tpsMin);
		}
		if (o.tpsMax != null) {
			tpsMax = tpsMax == null ? o.tpsMax : Math.max(tpsMax, o.tpsMax);
		}
		playersSum += o.playersSum;
		playersMin = Math.min(playersMin, o.playersMin);
		playersMax = Math.max(playersMax, o.playersMax);
		heapSum += o.heapSum;
		heapMax = Math.max(heapMax, o.heapMax);
		heapLimit = Math.max(heapLimit, o.heapLimit);
		worstTickMs = Math.max(worstTickMs, o.worstTickMs);
	}

	HourTotals copy() {
		HourTotals c = new HourTotals(hour);
		// The fresh instance holds only neutral values (zeros, MAX_VALUE, nulls), so merging into
		// it copies every field. A new field must also be handled in merge, or copies will lose
		// it.
		c.merge(this);
		return c;
	}

	/** {@code hour,samples,idle_minutes,tps_avg,tps_min,tps_max,players_avg,players_min,players_max,heap_used_avg_mb,heap_used_max_mb,heap_max_mb,worst_tick_ms} */
	String toCsv() {
		// Expects samples > 0; with none, the player and heap averages come out NaN.
		return Instant.ofEpochSecond(hour * 3600).toString() + ","
				+ samples + "," + idleMinutes + ","
				+ (tpsCount == 0 ? "" : Sample.fmt(tpsSum / tpsCount)) + ","
				+ (tpsMin == null ? "" : Sample.fmt(tpsMin)) + "," + (tpsMax == null ? "" : Sample.fmt(tpsMax)) + ","
				+ Sample.fmt(playersSum / samples) + "," + playersMin + "," + playersMax + ","
				+ Sample.fmt(heapSum / samples) + "," + Sample.fmt(heapMax) + "," + Sample.fmt(heapLimit) + ","
				+ worstTickMs;
	}

	/** Reads one hour row back; a bad row or one without samples becomes {@code null}. */
	static HourTotals fromCsv(Map<String, String> row) {
		try {
			HourTotals h = new HourTotals(Instant.parse(row.get("hour")).getEpochSecond() / 3600);
			h.samples = Integer.parseInt(row.get("samples"));
			// Dropping empty rows keeps later divisions by samples away from zero.
			if (h.samples <= 0) {
				return null;
			}
			h.idleMinutes = parseInt(row.get("idle_minutes"));
			Double tpsAvg = Sample.num(row.get("tps_avg"));
			if (tpsAvg != null) {
				// The number of TPS readings isn't stored; estimate it from the non-idle minutes, at least one.
				h.tpsCount = Math.max(1, h.samples - h.idleMinutes);
				h.tpsSum = tpsAvg * h.tpsCount;
				h.tpsMin = Sample.num(row.get("tps_min"));
				h.tpsMax = Sample.num(row.get("tps_max"));
			}
			// Rebuilds the sum from the stored average, e.g. 4.5 × 60 = 270, so merged hours weigh
			// correctly.
			h.playersSum = num(row.get("players_avg")) * h.samples;
			h.playersMin = parseInt(row.get("players_min"));
			h.playersMax = parseInt(row.get("players_max"));
			h.heapSum = num(row.get("heap_used_avg_mb")) * h.samples;
			h.heapMax = num(row.get("heap_used_max_mb"));
			h.heapLimit = num(row.get("heap_max_mb"));
			h.worstTickMs = Math.round(num(row.get("worst_tick_ms")));
			return h;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int parseInt(String v) {
		return v == null || v.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(v));
	}

	private static double num(String v) {
		Double n = Sample.num(v);
		return n == null ? 0 : n;
	}
}
