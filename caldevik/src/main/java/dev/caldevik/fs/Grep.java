package dev.caldevik.fs;

import dev.caldevik.models.FsBulkDir;
import dev.caldevik.models.FsFileHits;
import dev.caldevik.models.FsFoundFile;
import dev.caldevik.models.FsGrepArgs;
import dev.caldevik.models.FsGrepResult;
import dev.caldevik.models.FsResponsePayload;
import dev.caldevik.models.FsSkipped;
import dev.caldevik.models.FsUnreadable;
import dev.caldevik.models.FsWalkResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Walk + search with its own budgets and output cap. */
public final class Grep {
    /**
     * Per-line window handed to LineReader. Matching and CR-stripping work on chars(), while
     * length() reports the full line, which can be longer.
     */
    static final int MATCH_CHARS = 1_000_000;

    /**
     * 4 MiB = 4,194,304 bytes; the whole text is held in memory for multiline matching.
     */
    static final long MULTILINE_MAX_BYTES = 4L * 1024 * 1024;

    /**
     * Cap on the inflated size of a .gz file, not its size on disk.
     */
    static final long GZIP_MAX_BYTES = 64L * 1024 * 1024;

    private final PathJail jail;
    private final Walker walker;
    private final Throttle throttle;

    public Grep(PathJail jail, Walker walker, Throttle throttle) {
        this.jail = jail;
        this.walker = walker;
        this.throttle = throttle;
    }

    public FsGrepResult grep(FsGrepArgs args) throws FsError {
        // Starts before the walk, so the time spent walking also comes out of the search deadline.
        Deadline deadline = Deadline.in(args.getDeadlineMs());
        String root = args.getWalk().getRoot();

        // a single-file root has no walk: the file is its own target (and never "walk truncated")
        FsFoundFile single = null;
        try {
            Path target = jail.resolve(root);
            BasicFileAttributes attrs = Files.readAttributes(target, BasicFileAttributes.class);
            if (!attrs.isDirectory()) {
                // The root string is kept rather than the resolved path, because Search.file
                // resolves it through the jail again.
                single = new FsFoundFile(root, (double) attrs.size(),
                        (double) attrs.lastModifiedTime().toMillis());
            }
        } catch (IOException | SecurityException ignored) {
            // not a readable file: leave the root to the walker
        }

        // An invalid pattern fails here, before any walk or read.
        Pattern regex = compile(args);

        // which files to read, in what order
        List<FsFoundFile> files;
        List<FsBulkDir> bulk;
        boolean walkTruncated;
        FsGrepResult.WalkStoppedBy walkStoppedBy = null;

        if (single != null) {
            files = Collections.singletonList(single);
            bulk = new ArrayList<>();
            walkTruncated = false;
        } else {
            FsWalkResult walked = walker.walk(args.getWalk(), Deadline.in(args.getWalk().getDeadlineMs()));
            files = new ArrayList<>(walked.getFiles());
            // ordered by read tier (stable inside tiers)
            files.sort((x, y) -> Integer.compare(Text.readTier(x.getPath()), Text.readTier(y.getPath())));
            bulk = walked.getBulk();
            walkTruncated = Boolean.TRUE.equals(walked.getTruncated());
            if (walkTruncated) {
                boolean byClock = false;
                for (FsSkipped s : walked.getSkipped()) {
                    if (s.getReason() == FsSkipped.Reason.DEADLINE) byClock = true;
                }
                // Any skip caused by the deadline marks the whole walk as stopped by the clock;
                // otherwise a budget cut it short.
                walkStoppedBy = byClock ? FsGrepResult.WalkStoppedBy.DEADLINE : FsGrepResult.WalkStoppedBy.BUDGET;
            }
        }

        Search search = new Search(args, regex, deadline);
        // A walk that finds exactly one file is treated like a single-file root: no plan is made,
        // and the file is read regardless of the budgets.
        boolean singleTarget = files.size() == 1;

        // a single target is always read; otherwise the budget plan picks which files are read
        int stoppedAt = -1;
        FsGrepResult.StoppedBy stoppedBy = null;
        List<FsFoundFile> unread = new ArrayList<>();
        List<FsUnreadable> unreadable = new ArrayList<>();
        BitSet planned = singleTarget ? null
                : plannedReads(files, args.getByteBudget().longValue(), args.getFileBudget().longValue());

        for (int i = 0; i < files.size(); i++) {
            FsFoundFile file = files.get(i);
            long size = file.getSize().longValue();

            // Unplanned files are listed before the deadline check. Once the deadline hits at i,
            // the rest from i on are added in one go after the loop, so no file is listed twice.
            if (planned != null && !planned.get(i)) {
                unread.add(file);
                stoppedBy = FsGrepResult.StoppedBy.BUDGET;
                continue;
            }
            if (deadline.passed()) {
                stoppedAt = i;
                stoppedBy = FsGrepResult.StoppedBy.DEADLINE;
                break;
            }

            // Counted up front, and every path that doesn't finish the scan subtracts both again,
            // so the totals count only completed files.
            search.filesRead += 1;
            search.bytesRead += size;
            try {
                if (!search.file(file.getPath(), size)) {
                    // refused before reading (multiline over 4MB): not counted as read
                    search.filesRead -= 1;
                    search.bytesRead -= size;
                    unreadable.add(new FsUnreadable(file.getPath(), "too big for a multiline search (over 4MB)"));
                }
            } catch (Deadline.Expired expired) {
                search.filesRead -= 1;
                search.bytesRead -= size;
                stoppedAt = i;
                stoppedBy = FsGrepResult.StoppedBy.DEADLINE;
                break;
            } catch (IOException | FsError | StackOverflowError | SecurityException e) {
                // one unreadable/corrupt file (incl. pathological regex blow-ups) must not sink the scan
                search.filesRead -= 1;
                search.bytesRead -= size;
                unreadable.add(new FsUnreadable(file.getPath(), failure(e)));
            }

            // The match limit or output cap ends the whole scan, not just this file.
            if (search.limitReached) break;
            throttle.breathe();
        }

        if (stoppedAt >= 0) unread.addAll(files.subList(stoppedAt, files.size()));

        // Taken before the list is cut to the three largest files.
        long unreadCount = unread.size();
        unread.sort((x, y) -> Double.compare(y.getSize(), x.getSize()));
        List<FsFoundFile> unreadLargest = new ArrayList<>(unread.subList(0, Math.min(3, unread.size())));

        List<FsFileHits> hits = new ArrayList<>();
        long total = 0;
        // LinkedHashMap keeps the files in the order they first matched.
        for (Map.Entry<String, Long> entry : search.fileHits.entrySet()) {
            hits.add(new FsFileHits(entry.getKey(), entry.getValue()));
            total += entry.getValue();
        }

        return new FsGrepResult(search.out, hits, total,
                search.filesRead, (double) search.bytesRead, unreadCount, unreadLargest,
                stoppedBy, walkTruncated, walkStoppedBy, bulk,
                search.outputTruncated, search.limitReached, search.shown, unreadable, search.fullyShown);
    }

    /**
     * Indices of the files whose bytes we read under the shared budgets; the rest are genuinely
     * unread. Cheapest first (read tier, then smaller files, then walk order): the budgets buy
     * the most files, and a giant file can never silently starve the small ones out of the plan.
     */
    static BitSet plannedReads(List<FsFoundFile> files, long byteBudget, long fileBudget) {
        // Greedy fill. A file that doesn't fit is skipped, and cheaper ones after it are still
        // tried. With a budget of 100, tier-0 sizes 50 and 60, and a tier-1 file of 30: 50 is
        // planned, 60 is skipped (110 > 100), and 30 is planned (80).
        List<Integer> byCost = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) byCost.add(i);
        Collections.sort(byCost, (x, y) -> {
            int tier = Integer.compare(Text.readTier(files.get(x).getPath()), Text.readTier(files.get(y).getPath()));
            if (tier != 0) return tier;
            int bySize = Double.compare(files.get(x).getSize(), files.get(y).getSize());
            return bySize != 0 ? bySize : Integer.compare(x, y);
        });

        BitSet planned = new BitSet(files.size());
        long bytes = 0;
        long count = 0;
        for (int i : byCost) {
            // fileBudget counts planned files only; skipped files don't use it up.
            if (count >= fileBudget) break;
            long size = files.get(i).getSize().longValue();
            if (bytes + size > byteBudget) continue;
            bytes += size;
            count += 1;
            planned.set(i);
        }
        return planned;
    }

    /** Why one file couldn't be read, kept short. */
    static String failure(Throwable e) {
        if (e instanceof Streams.TooLarge) {
            return "decompresses to more than 64MB";
        }
        if (e instanceof StackOverflowError) {
            return "the pattern recursed too deep on a line";
        }
        String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        // At most 100 characters plus an ellipsis.
        return message.length() > 100 ? message.substring(0, 100) + "…" : message;
    }

    /** Compiles the query, or says plainly that it's not a valid regex on this server. */
    static Pattern compile(FsGrepArgs args) throws FsError {
        // UNICODE_CASE makes case-insensitive matching fold non-ASCII letters too, not only ASCII.
        int flags = Boolean.TRUE.equals(args.getCaseInsensitive()) ? (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) : 0;

        try {
            return Pattern.compile(args.getPattern(), flags);
        } catch (PatternSyntaxException e) {
            throw new FsError(FsResponsePayload.Code.INVALID_PATTERN,
                    "Not a valid regular expression on this server: " + args.getPattern()
                            + " (" + e.getDescription() + "). To search for it literally, escape the special characters.");
        }
    }

    /**
     * Mutable per-scan state: the output so far, the budgets, the truncation latches. Gathered here
     * so {@link #file} can update the run without shuffling state through parameters.
     */
    private final class Search {
        final FsGrepArgs args;
        final Pattern regex;
        final Deadline deadline;

        final boolean content;
        final boolean filesOnly;
        final boolean strip;
        final int before;
        final int after;
        final long skip;
        final long matchLimit;
        final int maxLineChars;
        final long maxOutputBytes;

        final List<String> out = new ArrayList<>();
        final Map<String, Long> fileHits = new LinkedHashMap<>();

        long totalSeen;
        long filesRead;
        long bytesRead;
        long outputBytes;
        boolean outputTruncated;
        long shown;
        boolean limitReached;

        int printedTo;
        int printedCount;
        final List<String> fullyShown = new ArrayList<>();

        /**
         * One instance per grep call; totalSeen, shown and the output cap span all files, while
         * printedTo and printedCount are reset per file in scan.
         */
        Search(FsGrepArgs args, Pattern regex, Deadline deadline) {
            this.args = args;
            this.regex = regex;
            this.deadline = deadline;
            this.content = args.getOutputMode() == FsGrepArgs.OutputMode.CONTENT;
            this.filesOnly = args.getOutputMode() == FsGrepArgs.OutputMode.FILES_WITH_MATCHES;
            this.strip = Boolean.TRUE.equals(args.getStripColors());
            this.before = args.getBefore().intValue();
            this.after = args.getAfter().intValue();
            this.skip = args.getSkip();
            this.matchLimit = args.getMatchLimit();
            this.maxLineChars = args.getMaxLineChars().intValue();
            this.maxOutputBytes = args.getMaxOutputBytes();
        }

        /**
         * Scans one file line by line with a bounded window (a multiline search reads it whole first,
         * up to 4MB). Returns false when a multiline search refuses the file before reading it.
         */
        boolean file(String path, long size) throws IOException, FsError {
            // match offsets live in concatenated text, so it's flattened first: refuse that blind,
            // and strip/CRLF-normalise first so the offsets index what we print
            BitSet multilineHits = null;
            if (Boolean.TRUE.equals(args.getMultiline())) {
                // The file is read twice: once whole to find hit lines, then streamed again to
                // print them. The stream's line index n must equal the line numbering used here.
                multilineHits = multilineHits(path, size);
                if (multilineHits == null) return false;
            }

            Path file = jail.resolve(path);
            try (InputStream raw = open(file, path);
                 LineReader lines = new LineReader(raw, MATCH_CHARS)) {
                scan(path, lines, multilineHits);
            }
            return true;
        }

        private InputStream open(Path file, String path) throws IOException {
            InputStream raw = Files.newInputStream(file);
            if (!Text.isGzip(path)) return raw;

            // cap the inflated size
            try {
                return Streams.gunzip(raw, GZIP_MAX_BYTES);
            } catch (IOException | RuntimeException e) {
                // On failure, the caller's try-with-resources never receives the stream, so it is
                // closed here.
                raw.close();
                throw e;
            }
        }

        /** Which lines a multiline query hits, or null when the file is refused. */
        private BitSet multilineHits(String path, long size) throws IOException, FsError {
            // A gzip file's size on disk says nothing about its inflated size, so only readUtf8's
            // cap applies to it. A null from readUtf8 is treated as a refusal.
            if (!Text.isGzip(path) && size > MULTILINE_MAX_BYTES) return null;
            String text;
            try (InputStream in = open(jail.resolve(path), path)) {
                text = Streams.readUtf8(in, MULTILINE_MAX_BYTES);
            }
            if (text == null) return null;
            text = text.replace("\r\n", "\n"); // bare \r (classic Mac) is matched as-is
            if (strip) text = Text.stripColorCodes(text);

            BitSet hits = new BitSet();
            Matcher m = regex.matcher(deadline.guard(text));
            int line = 0;
            int counted = 0;
            while (m.find()) {
                // Counting resumes from the previous match start, so the text is scanned for
                // newlines once overall rather than from the top for every match.
                line += Grep.countNewlines(text, counted, m.start());
                counted = m.start();
                int startLine = line;
                // A newline that ends the match closes its last line; the next line isn't hit.
                int endLine = startLine + Grep.countNewlines(text, m.start(), Math.max(m.start(), m.end() - 1));
                hits.set(startLine, endLine + 1);
            }
            return hits;
        }

        private void scan(String path, LineReader lines, BitSet multilineHits) throws IOException {
            ArrayDeque<String> ring = new ArrayDeque<>();
            printedTo = -1;
            printedCount = 0;
            int trailing = 0;
            int n = -1;
            // stays true only while every line is read and none is clipped; flips off on early exits
            boolean whole = true;
            boolean lastEmpty = false;

            while (lines.next()) {
                n += 1;
                lastEmpty = lines.length() == 0;
                if (lastEmpty && lines.last()) break; // the empty piece after the final newline is no line
                if (lines.length() > maxLineChars) whole = false;

                // once the match limit is hit, keep scanning only while trailing context is still owed
                if (limitReached && trailing == 0) {
                    whole = false;
                    break;
                }

                // The deadline is checked every 1024 lines (n = 0, 1024, …), and the throttle runs
                // every 4096 lines (n = 4095, 8191, …).
                if ((n & 1023) == 0 && deadline.passed()) throw new Deadline.Expired();
                if ((n & 4095) == 4095) throttle.breathe();

                boolean matched;
                if (multilineHits != null) {
                    matched = multilineHits.get(n);
                } else {
                    CharSequence line = withoutCr(lines);
                    CharSequence subject = strip ? Text.stripColorCodes(line) : line;
                    matched = regex.matcher(deadline.guard(subject)).find();
                }
                boolean printed = false;

                if (matched) {
                    // totalSeen runs across all files, so skip = 5 hides the first five hits of
                    // the whole scan, not five per file.
                    long hitNumber = totalSeen++;
                    fileHits.merge(path, 1L, Long::sum);

                    if (filesOnly) {
                        whole = false;
                        break; // existence is all this mode needs — stop the scan
                    }

                    if (content && hitNumber >= skip) {
                        if (shown < matchLimit) {
                            // before-context: earlier lines still in the window, with real line numbers
                            int number = n - ring.size();
                            for (String earlier : ring) {
                                if (number > printedTo) print(path, number, '-', earlier);
                                number += 1;
                            }
                            String clipped = clip(lines);
                            if (print(path, n, ':', clipped)) {
                                shown += 1;
                                trailing = after;
                                printed = true;
                            } else {
                                // print fails only when the output cap was reached, which also
                                // ends the scan.
                                limitReached = true;
                            }
                        } else {
                            limitReached = true;
                        }
                    }
                    // skipped/limited hits still count in fileHits
                }

                if (!printed && trailing > 0) {
                    // A matching line that wasn't shown, because it was skipped, still keeps the
                    // ':' separator when printed as context.
                    print(path, n, matched ? ':' : '-', clip(lines));
                    trailing -= 1;
                }

                // The ring stores clipped lines, so before-context is clipped the same way as
                // matches.
                if (before > 0 && content) {
                    ring.addLast(clip(lines));
                    if (ring.size() > before) ring.removeFirst();
                }
            }

            // no early exit + everything the file holds was shown = the preview is the whole file
            int lineCount = n + 1 - (lastEmpty ? 1 : 0);
            if (content && whole && lineCount > 0 && printedCount == lineCount) {
                fullyShown.add(path);
            }
        }

        private boolean print(String path, int line, char sep, String text) {
            // With context enabled, a "--" separates groups that aren't adjacent, including the
            // first group of a file after earlier output.
            if ((before > 0 || after > 0) && !out.isEmpty() && (printedTo < 0 || line > printedTo + 1)) {
                add("--");
            }
            // For example, "logs/a.log:12: text" for a match, or "logs/a.log-11- text" for
            // context; numbers are 1-based.
            if (!add(path + sep + (line + 1) + sep + " " + text)) return false;
            printedTo = line;
            printedCount += 1;
            return true;
        }

        /** Adds one output line, or latches outputTruncated when the cap is reached. */
        private boolean add(String line) {
            if (outputTruncated) return false;
            // +1 for the newline each line takes in the output.
            long bytes = Text.utf8Length(line) + 1;
            if (outputBytes + bytes > maxOutputBytes) {
                outputTruncated = true;
                return false;
            }
            outputBytes += bytes;
            out.add(line);
            return true;
        }

        /** The line without a trailing \r, when the whole line is in the window. */
        private CharSequence withoutCr(LineReader lines) {
            CharSequence c = lines.chars();
            int len = c.length();
            // A \r is only stripped when the whole line fits in the window; otherwise the last
            // held char isn't the line's end.
            if (len > 0 && len == lines.length() && c.charAt(len - 1) == '\r') {
                return c.subSequence(0, len - 1);
            }
            return c;
        }

        /** One output line, clipped to maxLineChars, with its real length passed along. */
        private String clip(LineReader lines) {
            CharSequence c = withoutCr(lines);
            // The reported length drops the stripped \r (0 or 1 chars), so it matches the text
            // that is printed.
            return Text.clipLine(c, lines.length() - (lines.chars().length() - c.length()), maxLineChars);
        }
    }

    /** Newlines in text[from, to). */
    static int countNewlines(CharSequence text, int from, int to) {
        int count = 0;
        for (int i = from; i < to; i++) {
            if (text.charAt(i) == '\n') count += 1;
        }
        return count;
    }
}
