package dev.caldevik.fs;

import dev.caldevik.models.FsGrepArgs;
import dev.caldevik.models.FsProgressPayload;
import dev.caldevik.models.FsResponsePayload;
import dev.caldevik.models.FsWalkArgs;
import dev.caldevik.shadow.gson.Gson;
import dev.caldevik.shadow.gson.JsonArray;
import dev.caldevik.shadow.gson.JsonElement;
import dev.caldevik.shadow.gson.JsonObject;
import dev.caldevik.shadow.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Answers FS_REQUEST ({@code {"op": ..., "args": {...}}}) inside the server folder. Requests run one
 * at a time, in order, on a single worker thread, and each one gets exactly one response.
 */
public final class FsService {

    /** Where a request's answer, and a pull's progress, go. */
    public interface Reply {
        void respond(FsResponsePayload payload);

        void progress(FsProgressPayload payload);
    }

    private final Logger log;
    private final Gson gson;
    private final PathJail jail;
    private final ServerLoad.Ticks ticks;
    private final boolean enabled;
    private final Throttle throttle;
    private final Walker walker;
    private final Grep grep;
    private final HttpTransfer transfers;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(Worker::new);

    /** The op on the worker, null while idle; runningSince is set before it. */
    private volatile String runningOp;
    private volatile long runningSince;

    public FsService(Logger log, Gson gson, Path root, ServerLoad.Ticks ticks, ServerLoad.MainThread mainThread,
                     boolean enabled, Supplier<String> httpBase, Supplier<String> token) throws IOException {
        this.log = log;
        this.gson = gson;
        this.jail = new PathJail(root);
        this.ticks = ticks;
        this.enabled = enabled;
        this.throttle = new Throttle(ticks, mainThread);
        this.walker = new Walker(jail, throttle);
        this.grep = new Grep(jail, walker, throttle);
        this.transfers = new HttpTransfer(jail, httpBase, token);
    }

    private static final class Worker extends Thread {
        Worker(Runnable task) {
            super(task, "caldevik-files");
            setDaemon(true);
        }
    }

    /** True on the file service's worker thread. */
    public static boolean onWorkerThread() {
        return Thread.currentThread() instanceof Worker;
    }

    public boolean enabled() {
        return enabled;
    }

    public PathJail jail() {
        return jail;
    }

    /** Queues a request for the worker; refused at once with DISABLED when file access is off. */
    public void handle(String requestId, JsonObject payload, Reply reply) {
        if (!enabled) {
            reply.respond(failure(requestId, FsResponsePayload.Code.DISABLED,
                    "File access through the plugin is off on this server (file-access: false)."));
            return;
        }
        try {
            worker.execute(() -> run(requestId, payload, reply));
        } catch (RejectedExecutionException e) {
            reply.respond(failure(requestId, FsResponsePayload.Code.INTERNAL, "The file service has stopped."));
        }
    }

    private void run(String requestId, JsonObject payload, Reply reply) {
        String op = string(payload, "op");
        JsonElement rawArgs = payload.get("args");
        JsonObject args = rawArgs != null && rawArgs.isJsonObject() ? rawArgs.getAsJsonObject() : new JsonObject();
        runningSince = System.nanoTime();
        runningOp = String.valueOf(op);
        FsResponsePayload response;
        try {
            response = new FsResponsePayload(requestId, true, null, null, perform(requestId, op, args, reply));
        } catch (FsError e) {
            response = failure(requestId, e.code(), e.getMessage());
        } catch (PatternSyntaxException e) {
            response = failure(requestId, FsResponsePayload.Code.INVALID_PATTERN,
                    "Not a valid regular expression on this server: " + e.getPattern() + " (" + e.getDescription() + ")");
        } catch (JsonParseException e) {
            response = failure(requestId, FsResponsePayload.Code.BAD_REQUEST, "Malformed args for " + op + ": " + e.getMessage());
        } catch (NoSuchFileException e) {
            response = failure(requestId, FsResponsePayload.Code.NOT_FOUND, "No such file: " + e.getMessage());
        } catch (Exception | StackOverflowError e) {
            log.log(Level.WARNING, "[Caldevik] File request " + op + " failed", e);
            response = failure(requestId, FsResponsePayload.Code.INTERNAL, "The file request failed: " + e);
        } finally {
            runningOp = null;
        }
        reply.respond(response);
    }

    /** The op's result. Roots go through the jail first, so one outside it is refused rather than walked empty. */
    private Object perform(String requestId, String op, JsonObject args, Reply reply) throws FsError, IOException {
        switch (required(op, "op")) {
            case "list":
                return list(required(string(args, "path"), "path"));
            case "walk": {
                FsWalkArgs walk = gson.fromJson(args, FsWalkArgs.class);
                jail.resolve(required(walk.getRoot(), "root"));
                return walker.walk(walk, Deadline.in(walk.getDeadlineMs()));
            }
            case "grep": {
                FsGrepArgs search = gson.fromJson(args, FsGrepArgs.class);
                required(search.getPattern(), "pattern");
                jail.resolve(required(search.getWalk().getRoot(), "walk.root"));
                return grep.grep(search);
            }
            case "pull":
                return transfers.pull(requestId, required(string(args, "transferId"), "transferId"),
                        required(string(args, "path"), "path"), reply);
            case "push":
                return transfers.push(required(string(args, "transferId"), "transferId"),
                        required(string(args, "path"), "path"));
            case "extract":
                return extract(required(string(args, "path"), "path"), required(string(args, "dest"), "dest"));
            default:
                throw new FsError(FsResponsePayload.Code.BAD_REQUEST, "Unknown op: " + op);
        }
    }

    /** One directory's entries, sorted by name. */
    private JsonArray list(String path) throws FsError {
        if (!Files.isDirectory(jail.resolve(path))) {
            throw new FsError(FsResponsePayload.Code.NOT_FOUND, "No such folder: " + path);
        }
        JsonArray out = new JsonArray();
        for (Walker.Entry entry : walker.list(path)) {
            JsonObject item = new JsonObject();
            item.addProperty("name", entry.name);
            item.addProperty("dir", entry.dir);
            item.addProperty("link", entry.link);
            item.addProperty("size", entry.size);
            item.addProperty("mtime", entry.mtime);
            out.add(item);
        }
        return out;
    }

    /**
     * Unpacks a zip into a folder of the jail. Every entry is placed before anything is written, so
     * an archive with one entry outside the folder writes nothing at all.
     */
    private JsonObject extract(String path, String dest) throws FsError, IOException {
        Path archive = jail.resolve(path);
        if (!Files.isRegularFile(archive)) {
            throw new FsError(FsResponsePayload.Code.NOT_FOUND, "No such file: " + path);
        }
        Path into = jail.resolve(dest);
        try (ZipFile zip = open(archive, path)) {
            List<ZipEntry> entries = new ArrayList<>();
            List<Path> targets = new ArrayList<>();
            for (Enumeration<? extends ZipEntry> all = zip.entries(); all.hasMoreElements(); ) {
                ZipEntry entry = all.nextElement();
                Path target = into.resolve(entry.getName()).normalize();
                if (!target.startsWith(into)) {
                    throw new FsError(FsResponsePayload.Code.OUTSIDE_ROOT,
                            "The archive entry " + entry.getName() + " points outside " + dest + ".");
                }
                entries.add(entry);
                targets.add(jail.resolve(target.toString()));
            }
            for (int i = 0; i < entries.size(); i++) {
                throttle.breathe();
                Path target = targets.get(i);
                if (entries.get(i).isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entries.get(i))) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("dest", into.toString());
            out.addProperty("entries", entries.size());
            return out;
        }
    }

    private static ZipFile open(Path archive, String path) throws FsError, IOException {
        try {
            return new ZipFile(archive.toFile());
        } catch (ZipException e) {
            throw new FsError(FsResponsePayload.Code.BAD_REQUEST, "Not a zip archive: " + path);
        }
    }

    /**
     * The PLUGIN_HEALTH report: what the worker is doing and for how long, and, with a tick source,
     * TPS and the longest tick gap since the previous report.
     */
    public JsonObject health() {
        JsonObject out = new JsonObject();
        long since = runningSince;
        String op = runningOp;
        out.addProperty("worker", op == null ? "idle" : op);
        if (op != null) out.addProperty("opMs", (System.nanoTime() - since) / 1_000_000L);
        if (ticks != ServerLoad.Ticks.NONE) {
            out.addProperty("tps", ticks.tps());
            out.addProperty("longestTickGapMs", ticks.takeLongestGapNanos() / 1_000_000L);
        }
        return out;
    }

    /** Removes the partial downloads an interrupted pull left in .caldevik; nothing else there is touched. */
    public void sweepLeftovers() {
        Path dir = HttpTransfer.staging(jail);
        if (!Files.isDirectory(dir)) return;
        int swept = 0;
        try (DirectoryStream<Path> parts = Files.newDirectoryStream(dir, HttpTransfer.STAGING_PREFIX + "*.part")) {
            for (Path part : parts) {
                Files.deleteIfExists(part);
                swept++;
            }
        } catch (IOException e) {
            log.warning("[Caldevik] Couldn't clear unfinished downloads: " + e.getMessage());
        }
        if (swept > 0) log.info("[Caldevik] Removed " + swept + " unfinished download(s).");
    }

    /** Stops the worker; a request still running is interrupted. */
    public void shutdown() {
        worker.shutdownNow();
    }

    private static FsResponsePayload failure(String requestId, FsResponsePayload.Code code, String message) {
        return new FsResponsePayload(requestId, false, code, message, null);
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String required(String value, String name) throws FsError {
        if (value == null) throw new FsError(FsResponsePayload.Code.BAD_REQUEST, "Missing " + name + ".");
        return value;
    }
}
