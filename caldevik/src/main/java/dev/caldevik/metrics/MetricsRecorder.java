package dev.caldevik.metrics;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Records minute samples to hourly-rolled CSV under the plugin folder.
 *
 * <pre>
 * metrics/
 *   minute/YYYY-MM-DD.csv    last 7 days, one line per minute
 *   hour/YYYY-MM.csv         last 12 months, numeric averages per full hour
 * </pre>
 *
 * Nothing grows without bound: the per-minute files are pruned after a week and the hourly files
 * after a year, and a folder byte cap plus a minimum free-space floor stop writing when either is
 * reached.
 */
public final class MetricsRecorder {

	/** Format version line written at the top of every new file. */
	static final String VERSION_LINE = "#v=1";

	static final String MINUTE_HEADER =
			"time,tps,players,heap_used_mb,heap_max_mb,worst_tick_ms,idle";

	static final String HOUR_HEADER =
			"hour,samples,idle_minutes,tps_avg,tps_min,tps_max,"
					+ "players_avg,players_min,players_max,"
					+ "heap_used_avg_mb,heap_used_max_mb,heap_max_mb,worst_tick_ms";

	/** Usual batch size before a flush; a strained sample postpones it. */
	static final int FLUSH_EVERY = 10;

	/** Pending samples are flushed at this size even while the server is strained. */
	static final int FLUSH_AT_MOST = 60;

	static final int MINUTE_DAYS = 7;

	static final int HOUR_MONTHS = 12;

	/** Hard ceiling on the CSV files in the metrics folder. */
	static final long MAX_FOLDER_BYTES = 10L * 1024 * 1024;

	/** Stop writing if the volume drops below this much usable space, regardless of the folder cap. */
	static final long MIN_FREE_BYTES = 256L * 1024 * 1024;

	/** Below this TPS or above this tick time, flushing and housekeeping wait. */
	static final double STRAINED_TPS = 18.0;
	static final long STRAINED_TICK_MS = 100;

	/** Everything the recorder reads from the server. */
	public interface Source {

		/** Current TPS; may be {@code null}. */
		Double tps();

		/** Whether Minecraft's tick loop is currently advancing. */
		boolean ticking();

		/** The worst tick interval since the last call, in nanoseconds. */
		long takeWorstTickNanos();

		int players();
	}

	private final Path dir;
	private final Source source;
	private final Clock clock;
	private final Logger log;

	private final List<Sample> pending = new ArrayList<>();
	private HourTotals hour;
	private LocalDate housekeptOn;
	private boolean warnedFull;

	public MetricsRecorder(Path pluginFolder, Source source, Clock clock, Logger log) {
		this.dir = pluginFolder.resolve("metrics");
		this.source = source;
		this.clock = clock;
		this.log = log;
	}

	// package visibility: the query reads the hour files from here.
	Path folder() {
		return dir;
	}

	/** Take one sample, batching it for the minute file and folding it into the open hour. */
	public synchronized void sample() {
		Runtime rt = Runtime.getRuntime();
		Instant now = clock.instant();
		boolean ticking = source.ticking();
		Double tps = source.tps();
		// Idle means TPS is reported but the tick loop is stopped. Its TPS is then dropped, so
		// stalled minutes don't pull the average.
		Sample s = new Sample(now.getEpochSecond() / 60,
				/* tps */ ticking ? tps : null,
				/* players */ source.players(),
				/* heap used */ (rt.totalMemory() - rt.freeMemory()) / 1048576.0,
				/* heap max */ rt.maxMemory() / 1048576.0,
				/* worst tick */ source.takeWorstTickNanos() / 1_000_000,
				/* idle */ tps != null && !ticking);
		pending.add(s);

		// Closed before adding, so the first sample of a new hour never lands in the old hour's
		// row.
		if (hour != null && hour.hour != s.hour()) {
			closeHour();
		}
		if (hour == null) {
			hour = new HourTotals(s.hour());
		}
		hour.add(s);

		// While strained, samples keep batching until 60 are pending, which caps both memory use
		// and loss.
		if (pending.size() >= FLUSH_AT_MOST || (pending.size() >= FLUSH_EVERY && !strained(s))) {
			flush();
		}

		// Once a day is enough to keep the folder tidy without scanning it every minute.
		LocalDate today = LocalDate.ofEpochDay(s.minute / 1440);
		// Only unstrained minutes housekeep, so a strained day defers the work to the next calm
		// minute.
		if (!today.equals(housekeptOn) && !strained(s)) {
			housekeptOn = today;
			housekeep(today);
		}
	}

	/** Flush and roll the open hour up. */
	public synchronized void close() {
		flush();
		closeHour();
	}

	/** Samples taken but not yet on disk. */
	synchronized List<Sample> unwritten() {
		return new ArrayList<>(pending);
	}

	/** A copy of the hour still in progress; {@code null} when there is none. */
	synchronized HourTotals openHour() {
		return hour == null ? null : hour.copy();
	}

	private static boolean strained(Sample s) {
		// && binds before ||: a TPS reading under 18, or a slow tick whether or not TPS exists.
		return s.tps != null && s.tps < STRAINED_TPS || s.worstTickMs > STRAINED_TICK_MS;
	}

	private void closeHour() {
		// Cleared first, so the next sample starts a fresh hour even if the write below is skipped
		// or fails.
		HourTotals done = hour;
		hour = null;
		if (done == null || done.samples == 0) {
			return;
		}
		// Uses UTC months so the file name matches what MetricsQuery looks up.
		String month = YearMonth.from(Instant.ofEpochSecond(done.hour * 3600).atOffset(ZoneOffset.UTC)).toString();
		List<String> lines = new ArrayList<>();
		lines.add(done.toCsv());
		append(dir.resolve("hour").resolve(month + ".csv"), HOUR_HEADER, lines);
	}

	private void flush() {
		if (pending.isEmpty()) {
			return;
		}
		// A pending batch can span midnight; group it by day so every sample lands in its own day's file.
		List<String> lines = new ArrayList<>();
		long day = pending.get(0).minute / 1440;
		for (Sample s : pending) {
			long d = s.minute / 1440;
			if (d != day) {
				append(dayFile(day), MINUTE_HEADER, lines);
				lines = new ArrayList<>();
				day = d;
			}
			lines.add(s.toCsv());
		}
		append(dayFile(day), MINUTE_HEADER, lines);
		// Cleared even when an append was skipped for lack of room or failed; those samples are
		// dropped.
		pending.clear();
	}

	/** One file per UTC day. */
	Path dayFile(long epochDay) {
		return dir.resolve("minute").resolve(LocalDate.ofEpochDay(epochDay) + ".csv");
	}

	/**
	 * Append lines, writing the version line and header first if the file is new. Failures are
	 * logged, not thrown.
	 */
	private void append(Path file, String header, List<String> lines) {
		if (lines.isEmpty()) {
			return;
		}
		try {
			Files.createDirectories(file.getParent());
			// Runs after createDirectories because getFileStore needs the metrics folder to exist.
			if (!roomFor()) {
				return;
			}
			// Checked before opening, since CREATE would make the file exist.
			boolean fresh = !Files.exists(file);
			try (BufferedWriter out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
				if (fresh) {
					out.write(VERSION_LINE);
					out.newLine();
					out.write(header);
					out.newLine();
				}
				for (String line : lines) {
					out.write(line);
					out.newLine();
				}
			}
		} catch (IOException e) {
			log.warning("[Caldevik] Couldn't write server metrics: " + e.getMessage());
		}
	}

	/**
	 * Both numbers matter: the cap bounds what this plugin itself uses, and the free-space floor
	 * protects the rest of the volume. Warns once until there is room again.
	 */
	private boolean roomFor() throws IOException {
		boolean room = Files.getFileStore(dir).getUsableSpace() >= MIN_FREE_BYTES
				&& folderBytes(dir) < MAX_FOLDER_BYTES;
		if (!room && !warnedFull) {
			warnedFull = true;
			log.warning("[Caldevik] Not recording server metrics: the disk is nearly full or "
					+ dir + " is over its " + (MAX_FOLDER_BYTES / 1024 / 1024) + " MB cap.");
		}
		if (room) {
			warnedFull = false;
		}
		return room;
	}

	private static long folderBytes(Path dir) throws IOException {
		long total = 0;
		for (String sub : new String[]{"minute", "hour"}) {
			Path d = dir.resolve(sub);
			if (!Files.isDirectory(d)) {
				continue;
			}
			try (DirectoryStream<Path> files = Files.newDirectoryStream(d, "*.csv")) {
				for (Path f : files) {
					total += Files.size(f);
				}
			}
		}
		return total;
	}

	/** Drop date-stamped files that have aged out. Date-stamped names make the ordering a plain string. */
	void housekeep(LocalDate today) {
		deleteOlder(dir.resolve("minute"), today.minusDays(MINUTE_DAYS).toString());
		deleteOlder(dir.resolve("hour"), YearMonth.from(today).minusMonths(HOUR_MONTHS).toString());
	}

	private void deleteOlder(Path folder, String cutoff) {
		if (!Files.isDirectory(folder)) {
			return;
		}
		try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.csv")) {
			for (Path f : files) {
				String name = f.getFileName().toString();
				// Strips ".csv"; YYYY-MM-DD and YYYY-MM names compare in date order. Only names
				// strictly before the cutoff go, so the cutoff day or month itself is kept.
				if (name.substring(0, name.length() - 4).compareTo(cutoff) < 0) {
					Files.deleteIfExists(f);
				}
			}
		} catch (IOException e) {
			log.warning("[Caldevik] Couldn't tidy old server metrics: " + e.getMessage());
		}
	}
}
