package dev.caldevik.metrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the recorder's on-disk history into a bounded, chart-ready series: one stat over a range
 * of hours, reduced into at most {@link #MAX_BUCKETS} buckets.
 */
public final class MetricsQuery {

	/** Most buckets a series can have. */
	public static final int MAX_BUCKETS = 60;

	/** One leap year. Wider ranges are clamped to this. */
	public static final int MAX_HOURS = 8784;

	/** The stats the chart can draw for each bucket: average line with a min-max envelope. */
	public enum Series {
		TPS("tps", "TPS"),
		PLAYERS("players", "players"),
		MEMORY("memory", "MB"),
		WORST_TICK("worst_tick", "ms");

		public final String id;
		public final String unit;

		Series(String id, String unit) {
			this.id = id;
			this.unit = unit;
		}

		/** Case-insensitive lookup; {@code null} for an unknown id. */
		public static Series of(String id) {
			for (Series s : values()) {
				if (s.id.equalsIgnoreCase(id)) {
					return s;
				}
			}
			return null;
		}
	}

	/** Allowed bucket sizes in minutes. */
	static final int[] STEPS = {1, 5, 10, 15, 30, 60, 120, 180, 360, 720, 1440, 2880, 10080};

	/**
	 * One bucket of a series: the average with its min/max envelope, all {@code null} when the bucket
	 * has no data, and how many of its minutes were idle.
	 */
	public static final class Bucket {
		public final long startMinute;
		public Double avg;
		public Double min;
		public Double max;
		public int idleMinutes;

		Bucket(long startMinute) {
			this.startMinute = startMinute;
		}
	}

	/**
	 * A series plus the bucket size it ended up at and {@code recordedSinceMinute}: when data first
	 * exists inside the requested window, or {@code null} if it already covers the first bucket.
	 */
	public static final class Result {
		public final Series series;
		public final int stepMinutes;
		public final List<Bucket> buckets;
		public final Long recordedSinceMinute;

		Result(Series series, int stepMinutes, List<Bucket> buckets, Long recordedSinceMinute) {
			this.series = series;
			this.stepMinutes = stepMinutes;
			this.buckets = buckets;
			this.recordedSinceMinute = recordedSinceMinute;
		}
	}

	private MetricsQuery() {
	}

	/** Smallest allowed step that fits the range into the bucket cap and is no finer than the caller's ask. */
	static int stepFor(int hours, Integer asked) {
		// For example, 24 hours needs 24-minute buckets and gets step 30; 168 hours needs 168 and
		// gets 180.
		int needed = (int) Math.ceil(hours * 60.0 / MAX_BUCKETS);
		int floor = Math.max(needed, asked == null ? 1 : asked);
		for (int s : STEPS) {
			if (s >= floor) {
				return s;
			}
		}
		// A request coarser than any allowed step falls back to the largest.
		return STEPS[STEPS.length - 1];
	}

	/** Build {@code series} over the {@code hours} ending at {@code now}. */
	public static Result run(MetricsRecorder recorder, Series series, int hours, Integer stepMinutes, Instant now)
			throws IOException {
		hours = Math.max(1, Math.min(hours, MAX_HOURS));
		final int step = stepFor(hours, stepMinutes);

		// Buckets start on multiples of the step, so they land the same way on every reload.
		long end = now.getEpochSecond() / 60 + 1;
		// Aligning start downward can add up to one extra partial bucket. For example, 5 hours at
		// step 5 can reach 61 buckets.
		long start = Math.floorDiv(end - (long) hours * 60, step) * step;
		int count = (int) ((end - start + step - 1) / step);
		if (count > MAX_BUCKETS) {
			// Ceiling division can stretch a range past the bucket cap; drop the oldest buckets rather
			// than shift the end of the window.
			start += (long) (count - MAX_BUCKETS) * step;
			count = MAX_BUCKETS;
		}
		Acc[] acc = new Acc[count];
		for (int i = 0; i < count; i++) {
			acc[i] = new Acc();
		}
		long earliest = Long.MAX_VALUE;

		// Below one hour the per-minute rows are read; at an hour and above only the rolled-up rows.
		if (step < 60) {
			for (Sample s : minuteSamples(recorder, start, end)) {
				int i = (int) ((s.minute - start) / step);
				if (i >= 0 && i < count) {
					earliest = Math.min(earliest, s.minute);
					acc[i].add(series, s);
				}
			}
		} else {
			// Every step of 60 or more is a multiple of 60 and start is a multiple of the step, so
			// each hour falls wholly inside one bucket.
			for (HourTotals h : hourRows(recorder, start / 60, end / 60 + 1)) {
				long minute = h.hour * 60;
				int i = (int) ((minute - start) / step);
				if (i >= 0 && i < count) {
					earliest = Math.min(earliest, minute);
					acc[i].add(series, h);
				}
			}
		}

		List<Bucket> buckets = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			buckets.add(acc[i].toBucket(start + (long) i * step));
		}
		// Reported only when the first data lands after the first bucket, which lets the chart
		// mark where recording began.
		Long since = earliest == Long.MAX_VALUE || earliest < start + step ? null : earliest;
		return new Result(series, step, buckets, since);
	}

	/** Per-minute samples in {@code [start, end)}: day files plus the samples still in memory. */
	static List<Sample> minuteSamples(MetricsRecorder recorder, long start, long end) throws IOException {
		// Keyed by minute so that a sample still in memory replaces a copy of the same minute read
		// from a file. Order is irrelevant because callers index by minute.
		Map<Long, Sample> byMinute = new HashMap<>();
		for (long day = start / 1440; day <= (end - 1) / 1440; day++) {
			for (Map<String, String> row : readCsv(recorder.dayFile(day))) {
				Sample s = Sample.fromCsv(row);
				if (s != null && s.minute >= start && s.minute < end) {
					byMinute.put(s.minute, s);
				}
			}
		}
		// Samples are written in batches, so the recent minutes still live in memory.
		for (Sample s : recorder.unwritten()) {
			if (s.minute >= start && s.minute < end) {
				byMinute.put(s.minute, s);
			}
		}
		return new ArrayList<>(byMinute.values());
	}

	/** Rolled-up hours in {@code [startHour, endHour)}: month files plus the open hour in memory. */
	static List<HourTotals> hourRows(MetricsRecorder recorder, long startHour, long endHour) throws IOException {
		// An hour can appear in several rows, e.g. after close() and a new sample in the same
		// hour. Matching rows are merged rather than overwritten.
		Map<Long, HourTotals> byHour = new LinkedHashMap<>();
		YearMonth first = YearMonth.from(Instant.ofEpochSecond(startHour * 3600).atOffset(ZoneOffset.UTC));
		YearMonth last = YearMonth.from(Instant.ofEpochSecond((endHour - 1) * 3600).atOffset(ZoneOffset.UTC));
		for (YearMonth m = first; !m.isAfter(last); m = m.plusMonths(1)) {
			for (Map<String, String> row : readCsv(recorder.folder().resolve("hour").resolve(m + ".csv"))) {
				HourTotals h = HourTotals.fromCsv(row);
				if (h != null && h.hour >= startHour && h.hour < endHour) {
					HourTotals seen = byHour.get(h.hour);
					if (seen == null) {
						byHour.put(h.hour, h);
					} else {
						seen.merge(h);
					}
				}
			}
		}
		HourTotals open = recorder.openHour();
		if (open != null && open.hour >= startHour && open.hour < endHour) {
			HourTotals seen = byHour.get(open.hour);
			if (seen == null) {
				byHour.put(open.hour, open);
			} else {
				seen.merge(open);
			}
		}
		return new ArrayList<>(byHour.values());
	}

	/**
	 * Parse a history file into one {@link Map} per row, keyed by the header line. Missing files read
	 * as empty; blank lines and {@code #} lines are skipped, and values are kept as strings.
	 */
	static List<Map<String, String>> readCsv(Path file) throws IOException {
		List<Map<String, String>> rows = new ArrayList<>();
		String[] header = null;
		try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				// The -1 keeps trailing empty cells, so an empty value still has its own column.
				String[] cells = line.split(",", -1);
				if (header == null) {
					header = cells;
					continue;
				}
				Map<String, String> row = new HashMap<>();
				// A short row leaves its missing columns absent, and they read as null.
				for (int i = 0; i < header.length && i < cells.length; i++) {
					row.put(header[i], cells[i]);
				}
				rows.add(row);
			}
		} catch (NoSuchFileException ignored) {
			// A missing file is empty history, not an error.
		}
		return rows;
	}

	/** One bucket's worth of folding: a weighted mean for the line and the envelope's min and max. */
	private static final class Acc {
		double sum;
		double weight;
		Double min;
		Double max;
		int idle;

		void value(double avg, double w, double lo, double hi) {
			sum += avg * w;
			weight += w;
			min = min == null ? lo : Math.min(min, lo);
			max = max == null ? hi : Math.max(max, hi);
		}

		void add(Series series, Sample s) {
			if (s.idle) {
				idle++;
			}
			switch (series) {
				case TPS:
					if (s.tps != null) {
						value(s.tps, 1, s.tps, s.tps);
					}
					break;
				case PLAYERS:
					value(s.players, 1, s.players, s.players);
					break;
				case MEMORY:
					value(s.heapUsedMb, 1, s.heapUsedMb, s.heapUsedMb);
					break;
				case WORST_TICK:
					value(s.worstTickMs, 1, s.worstTickMs, s.worstTickMs);
					break;
			}
		}

		void add(Series series, HourTotals h) {
			idle += h.idleMinutes;
			switch (series) {
				case TPS:
					if (h.tpsCount > 0) {
						value(h.tpsSum / h.tpsCount, h.tpsCount, h.tpsMin, h.tpsMax);
					}
					break;
				case PLAYERS:
					// Weighted by sample count, so a partly recorded hour counts less than a full
					// one.
					value(h.playersSum / h.samples, h.samples, h.playersMin, h.playersMax);
					break;
				case MEMORY:
					// No hourly minimum is kept for memory, so the average stands in for the low end.
					value(h.heapSum / h.samples, h.samples, h.heapSum / h.samples, h.heapMax);
					break;
				case WORST_TICK:
					// Each hour counts once: the line is the mean of hourly worst ticks, and the
					// max is the single worst.
					value(h.worstTickMs, 1, h.worstTickMs, h.worstTickMs);
					break;
			}
		}

		Bucket toBucket(long startMinute) {
			Bucket b = new Bucket(startMinute);
			b.idleMinutes = idle;
			if (weight > 0) {
				b.avg = round(sum / weight);
				b.min = round(min);
				b.max = round(max);
			}
			return b;
		}

		private static double round(double v) {
			// One decimal place, matching how Sample.fmt writes values.
			return Math.round(v * 10) / 10.0;
		}
	}
}
