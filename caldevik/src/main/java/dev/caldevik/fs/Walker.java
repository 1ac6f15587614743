package dev.caldevik.fs;

import dev.caldevik.models.FsBulkDir;
import dev.caldevik.models.FsFoundFile;
import dev.caldevik.models.FsSkipped;
import dev.caldevik.models.FsWalkArgs;
import dev.caldevik.models.FsWalkResult;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Browsing and recursive walking. A walk is bounded three ways at once: directories *listed*
 * (DIR_BUDGET), matches *returned* (limit), and wall-clock (Deadline, checked before each directory pull).
 */
public final class Walker {

    /**
     * The cap applies in stream order, before sorting, so a capped listing is not the
     * alphabetically first entries.
     */
    static final int MAX_DIR_ENTRIES = 50_000;

    private final PathJail jail;
    private final Throttle throttle;

    public Walker(PathJail jail, Throttle throttle) {
        this.jail = jail;
        this.throttle = throttle;
    }

    /** A directory entry with the lstat/stat data a listing needs. */
    static final class Entry {
        final String name;
        final boolean dir;
        final boolean link;
        final long size;
        final long mtime;

        Entry(String name, boolean dir, boolean link, long size, long mtime) {
            this.name = name;
            this.dir = dir;
            this.link = link;
            this.size = size;
            this.mtime = mtime;
        }
    }

    /**
     * Lists one directory, sorted by name, capped at {@link #MAX_DIR_ENTRIES} entries. A path the jail
     * refuses or a directory that cannot be opened lists empty.
     */
    List<Entry> list(String dir) {
        List<Entry> out = new ArrayList<>();
        Path path;
        try {
            path = jail.resolve(dir);
        } catch (FsError e) {
            return out;
        }
        List<Path> children = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path child : stream) {
                children.add(child);
                if (children.size() >= MAX_DIR_ENTRIES) {
                    break;
                }
            }
        } catch (IOException | SecurityException e) {
            return out;
        }
        Collections.sort(children);
        for (Path child : children) {
            out.add(entryOf(child));
        }
        return out;
    }

    static Entry entryOf(Path child) {
        String name = Text.fileName(child);
        // Checked on the entry itself, while readAttributes below follows links. A link to a
        // directory therefore has both dir and link set.
        boolean link = Files.isSymbolicLink(child);
        try {
            BasicFileAttributes attrs = Files.readAttributes(child, BasicFileAttributes.class);
            return new Entry(name, attrs.isDirectory(), link, attrs.size(),
                    attrs.lastModifiedTime().toMillis());
        } catch (IOException | SecurityException e) {
            // The target could not be read (e.g. a broken link): fall back to the entry itself.
            try {
                BasicFileAttributes attrs = Files.readAttributes(child,
                        BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                // Fallback entries are never directories, so they are neither descended into nor
                // matched as directories.
                return new Entry(name, false, link, attrs.size(), attrs.lastModifiedTime().toMillis());
            } catch (IOException | SecurityException ignored) {
                return new Entry(name, false, link, 0, 0);
            }
        }
    }

    public FsWalkResult walk(FsWalkArgs args, Deadline deadline) {
        String root = args.getRoot();
        // Patterns compile before anything is listed, so a bad pattern fails the call without
        // touching the filesystem.
        Pattern includeRe = args.getInclude() != null ? Pattern.compile(args.getInclude()) : null;
        List<Pattern> excludeRes = new ArrayList<>();
        for (String source : args.getExclude()) {
            excludeRes.add(Pattern.compile(source));
        }
        boolean includeAbsolute = Boolean.TRUE.equals(args.getIncludeAbsolute());
        boolean anyExtension = Boolean.TRUE.equals(args.getAnyExtension());
        boolean includeDirectories = Boolean.TRUE.equals(args.getIncludeDirectories());
        Long maxDepth = args.getMaxDepth();
        Long bulkThreshold = args.getBulkThreshold();
        long limit = args.getLimit();
        long dirBudget = args.getDirBudget();
        List<String> textExts = args.getTextExtensions();

        List<FsFoundFile> files = new ArrayList<>();
        List<String> skippedNotText = new ArrayList<>();
        long notTextCount = 0;
        long dirsListed = 0;
        boolean truncated = false;
        List<FsSkipped> skipped = new ArrayList<>();
        List<FsBulkDir> bulk = new ArrayList<>();

        // Depth counts segments from the filesystem root, not from the walk root. For root
        // "/srv/app" the root is 2 and its children are 3.
        int rootDepth = Text.segments(root).length;
        // The two deques are pushed and polled together, so they stay in step. FIFO order makes
        // the walk breadth-first.
        Deque<String> queue = new ArrayDeque<>();
        Deque<Integer> depths = new ArrayDeque<>();
        queue.add(root);
        depths.add(rootDepth);

        outer:
        while (!queue.isEmpty()) {
            // Deadline first: it is checked before the directory budget so an overtime call is reported
            // as DEADLINE, whatever is left over.
            if (deadline.passed()) {
                skipped.add(new FsSkipped(FsSkipped.Reason.DEADLINE, (long) queue.size(), examples(queue)));
                truncated = true;
                break outer;
            }

            // Budget gate before the NEXT pull: once dirBudget is spent, nothing further is listed and
            // what is left in the queue is reported, named. Exactly dirBudget directories are pulled.
            if (dirsListed >= dirBudget) {
                skipped.add(new FsSkipped(FsSkipped.Reason.DIR_BUDGET, (long) queue.size(), examples(queue)));
                truncated = true;
                break outer;
            }

            String dir = queue.poll();
            int depth = depths.poll();
            // Yield every eighth listed directory so a long walk doesn't hog the server.
            long listed = ++dirsListed;
            // True on the 8th, 16th, 24th… directory listed.
            if ((listed & 7) == 0) {
                throttle.breathe();
            }

            List<Entry> entries = list(dir);

            // Bulk-dir skip: a directory (other than the root) holding more than bulkThreshold readable
            // files is reported as a whole; neither its files nor its subdirectories are walked.
            if (bulkThreshold != null && !dir.equals(root)) {
                long readable = 0;
                for (Entry e : entries) {
                    if (!e.dir && (anyExtension || Text.looksTextual(e.name, textExts))) {
                        readable++;
                    }
                }
                if (readable > bulkThreshold) {
                    bulk.add(new FsBulkDir(dir, readable));
                    continue;
                }
            }

            for (Entry entry : entries) {
                String full = Text.join(dir, entry.name);

                // Trash and exclude are checked before the directory branch, so an excluded
                // directory is neither descended into nor matched.
                if (Text.isInTrash(full, args.getTrashRoot(), args.getLegacyTrashName()) || isExcluded(excludeRes, root, full)) {
                    continue;
                }

                if (entry.dir) {
                    // Descend only into real directories: a symlinked one may loop. It is still
                    // matchable below without ever being followed.
                    if (!entry.link && (maxDepth == null || depth + 1 < maxDepth)) {
                        queue.add(full);
                        depths.add(depth + 1);
                    }
                    String subject = subject(includeAbsolute, root, full);
                    if (includeDirectories && (includeRe == null
                            || includeRe.matcher(subject).matches()
                            || includeRe.matcher(subject + "/").matches())) {
                        // Checked only when one more match turns up. Exactly limit matches with
                        // nothing further is not truncated.
                        if (files.size() >= limit) {
                            List<String> ex = new ArrayList<>();
                            ex.add(full + "/");
                            skipped.add(new FsSkipped(FsSkipped.Reason.FILE_BUDGET, 1L, ex));
                            truncated = true;
                            break outer;
                        }
                        files.add(new FsFoundFile(full + "/", 0.0, (double) entry.mtime));
                    }
                    continue;
                }

                if (!anyExtension && !Text.looksTextual(entry.name, textExts)) {
                    notTextCount++;
                    // Every non-text file is counted, but only the first five are named.
                    if (skippedNotText.size() < 5) {
                        skippedNotText.add(full);
                    }
                    continue;
                }

                if (includeRe != null) {
                    String subject = subject(includeAbsolute, root, full);
                    if (!includeRe.matcher(subject).matches()) {
                        continue;
                    }
                }

                if (files.size() >= limit) {
                    List<String> fileExamples = new ArrayList<>();
                    fileExamples.add(full);
                    skipped.add(new FsSkipped(FsSkipped.Reason.FILE_BUDGET, 1L, fileExamples));
                    truncated = true;
                    break outer;
                }

                files.add(new FsFoundFile(full, (double) entry.size, (double) entry.mtime));
            }
        }

        // Added even when the walk stopped early, and always last in skipped.
        if (notTextCount > 0) {
            skipped.add(new FsSkipped(FsSkipped.Reason.NOT_TEXT, notTextCount, skippedNotText));
        }
        return new FsWalkResult(files, skipped, bulk, truncated);
    }

    private static String subject(boolean includeAbsolute, String root, String full) {
        return includeAbsolute ? full : Text.relativeTo(root, full);
    }

    private static boolean isExcluded(List<Pattern> excludeRes, String root, String full) {
        if (excludeRes.isEmpty()) {
            return false;
        }
        String relative = Text.relativeTo(root, full);
        for (Pattern re : excludeRes) {
            // A pattern excludes if it matches either the full path or the path relative to root.
            if (re.matcher(full).matches() || re.matcher(relative).matches()) {
                return true;
            }
        }
        return false;
    }

    private static List<String> examples(Deque<String> queue) {
        List<String> out = new ArrayList<>();
        for (String item : queue) {
            if (out.size() >= 5) {
                break;
            }
            out.add(item);
        }
        return out;
    }

}
