/*
 * Drives FsService through handle the same way the bridge's requests do, with a Reply that
 * captures the final response and any progress events, and checks each operation against a real
 * folder tree under a temporary directory. The service is jailed to root, so tests check both
 * results and the error codes for paths that leave it. Transfers go through a local Bridge server
 * that stores files under dir/transfers, and health and Throttle are checked with a Ticks source
 * that reports lag.
 */
package dev.caldevik.fs;

import dev.caldevik.models.FsProgressPayload;
import dev.caldevik.models.FsResponsePayload;
import dev.caldevik.shadow.gson.Gson;
import dev.caldevik.shadow.gson.JsonArray;
import dev.caldevik.shadow.gson.JsonElement;
import dev.caldevik.shadow.gson.JsonObject;
import dev.caldevik.shadow.gson.JsonParser;
import dev.caldevik.stubs.bridge.Bridge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class FsServiceTest {

    static final Gson GSON = new Gson();

    @TempDir Path dir;
    Path root;
    FsService fs;
    Bridge bridge;
    /**
     * Progress events from the calls so far, as their JSON, in arrival order.
     */
    final List<JsonObject> progress = new ArrayList<>();
    /**
     * Set by respond to whether the answer was sent on the service's worker thread.
     */
    boolean answeredOnWorker;

    @BeforeEach
    void setUp() throws IOException {
        // toRealPath resolves any symlinks in the temporary path, so root has none in its own path
        // before the service is built on it.
        root = Files.createDirectories(dir.resolve("srv")).toRealPath();
        fs = service(true, "tok");
    }

    @AfterEach
    void tearDown() {
        fs.shutdown();
        if (bridge != null) bridge.stop();
    }

    FsService service(boolean enabled, String token) throws IOException {
        // The bridge URL is read only when a transfer runs, so a service built before
        // serveTransfers still finds the bridge; the token supplier is what the bridge checks.
        return new FsService(Logger.getLogger("test"), GSON, root, ServerLoad.Ticks.NONE, ServerLoad.MainThread.none(),
                enabled, () -> HttpTransfer.httpBase(bridge.url()), () -> token);
    }

    /** One request through handle; the answer as its wire JSON. */
    JsonObject call(FsService service, String op, String args) throws Exception {
        CompletableFuture<FsResponsePayload> done = new CompletableFuture<>();
        JsonObject payload = JsonParser.parseString("{\"op\":\"" + op + "\",\"args\":" + args + "}").getAsJsonObject();
        // Every call uses request id r1; the answer is awaited for up to 30 s and must echo that
        // id.
        service.handle("r1", payload, new FsService.Reply() {
            @Override public void respond(FsResponsePayload p) {
                answeredOnWorker = FsService.onWorkerThread();
                done.complete(p);
            }
            @Override public void progress(FsProgressPayload p) {
                progress.add(GSON.toJsonTree(p).getAsJsonObject());
            }
        });
        JsonObject out = GSON.toJsonTree(done.get(30, TimeUnit.SECONDS)).getAsJsonObject();
        assertEquals("r1", out.get("requestId").getAsString());
        return out;
    }

    JsonObject call(String op, String args) throws Exception {
        return call(fs, op, args);
    }

    static String code(JsonObject response) {
        // Asserts the failure first, printing the whole response if it succeeded.
        assertFalse(response.get("ok").getAsBoolean(), response::toString);
        return response.get("code").getAsString();
    }

    static JsonElement answer(JsonObject response) {
        assertTrue(response.get("ok").getAsBoolean(), response::toString);
        return response.get("result");
    }

    static JsonObject result(JsonObject response) {
        return answer(response).getAsJsonObject();
    }

    Path write(String path, String text) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    String jail(String path) {
        return root.resolve(path).toString();
    }

    @Test
    void listsAFolderAndKeepsToTheJail() throws Exception {
        write("b.txt", "hi");
        Files.createDirectories(root.resolve("a"));
        // An empty path lists the root; the folder a comes first and b.txt reports its size of 2
        // bytes.
        JsonArray entries = answer(call("list", "{\"path\":\"\"}")).getAsJsonArray();
        assertTrue(answeredOnWorker);
        assertEquals("a", entries.get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(entries.get(0).getAsJsonObject().get("dir").getAsBoolean());
        assertEquals(2, entries.get(1).getAsJsonObject().get("size").getAsLong());

        Path outside = Files.createDirectories(dir.resolve("outside"));
        Files.createSymbolicLink(root.resolve("link"), outside);
        // Escapes by .., by an absolute path outside, through a symlink, and to a not-yet-existing
        // file behind that symlink are all refused.
        for (String path : new String[]{"../outside", outside.toString(), "link", "link/new.txt"}) {
            assertEquals("OUTSIDE_ROOT", code(call("list", "{\"path\":\"" + path + "\"}")), path);
        }
        assertEquals("NOT_FOUND", code(call("list", "{\"path\":\"missing\"}")));
    }

    @Test
    void refusesWhenOffAndUnknownOps() throws Exception {
        FsService off = service(false, "tok");
        assertEquals("DISABLED", code(call(off, "list", "{\"path\":\"\"}")));
        // delete is not an operation this service accepts, so it is rejected as a bad request.
        assertEquals("BAD_REQUEST", code(call("delete", "{\"path\":\"\"}")));
    }

    @Test
    void walkFindsTextFilesWithinItsBudgets() throws Exception {
        // Four folders, each holding one .txt and one .bin file.
        for (int i = 0; i < 4; i++) {
            write("w/d" + i + "/f.txt", "x");
            write("w/d" + i + "/f.bin", "x");
        }
        String walkRoot = "{\"root\":\"" + jail("w") + "\"";
        JsonObject all = result(call("walk", walkRoot + "}"));
        assertEquals(4, all.getAsJsonArray("files").size());
        assertFalse(all.get("truncated").getAsBoolean());
        // The four .bin files are reported as one skipped group with a count, not one by one.
        JsonObject notText = all.getAsJsonArray("skipped").get(0).getAsJsonObject();
        assertEquals("not_text", notText.get("reason").getAsString());
        assertEquals(4, notText.get("count").getAsLong());

        // A limit of 2 returns two files and marks the result truncated because of the file
        // budget.
        JsonObject limited = result(call("walk", walkRoot + ",\"limit\":2}"));
        assertEquals(2, limited.getAsJsonArray("files").size());
        assertTrue(limited.get("truncated").getAsBoolean());
        assertEquals("file_budget", limited.getAsJsonArray("skipped").get(0).getAsJsonObject().get("reason").getAsString());

        // A budget of two folders reports three skipped, out of the five folders w and d0 to d3.
        JsonObject budget = result(call("walk", walkRoot + ",\"dirBudget\":2}"));
        JsonObject skipped = budget.getAsJsonArray("skipped").get(0).getAsJsonObject();
        assertEquals("dir_budget", skipped.get("reason").getAsString());
        assertEquals(3, skipped.get("count").getAsLong());

        // An unclosed [ in the include pattern is reported as INVALID_PATTERN rather than matching
        // nothing.
        assertEquals("INVALID_PATTERN", code(call("walk", walkRoot + ",\"include\":\"[\"}")));
    }

    @Test
    void grepShowsMatchesWithinItsBudgets() throws Exception {
        write("logs/latest.log", "INFO start\r\nERROR boom\nINFO end\n");
        write("plugins/x.yml", "error: false\n");
        JsonObject hit = result(call("grep", "{\"pattern\":\"ERROR\",\"walk\":{\"root\":\"" + root + "\"}}"));
        assertEquals(List.of(jail("logs/latest.log") + ":2: ERROR boom"),
                GSON.fromJson(hit.get("lines"), List.class));
        assertEquals(1, hit.get("totalMatches").getAsLong());

        // With a budget of one file and two candidate files, one is read, one is left unread and
        // stoppedBy says budget.
        JsonObject budget = result(call("grep", "{\"pattern\":\"error\",\"caseInsensitive\":true,\"fileBudget\":1,"
                + "\"walk\":{\"root\":\"" + root + "\"}}"));
        assertEquals("budget", budget.get("stoppedBy").getAsString());
        assertEquals(1, budget.get("filesRead").getAsLong());
        assertEquals(1, budget.get("unreadCount").getAsLong());

        // blank lines hit once each, no line after the final newline, a match ending at \n marks its own line only
        write("g/a.txt", "foo\nbar\n\nbaz\n\nqux\n");
        Map<String, String> lines = Map.of("\"(?m)^$\",\"multiline\":true", "[:3:, :5:] 0", "\"^$\"", "[:3:, :5:] 0",
                "\"foo\\\\n\",\"multiline\":true", "[:1:] 0", "\"qux\",\"after\":1", "[:6:] 0",
                "\"foo\",\"after\":10", "[:1:, -2-, -3-, -4-, -5-, -6-] 1");
        for (Map.Entry<String, String> c : lines.entrySet()) {
            JsonObject found = result(call("grep", "{\"pattern\":" + c.getKey() + ",\"walk\":{\"root\":\""
                    + jail("g") + "\"}}"));
            List<String> shown = new ArrayList<>();
            for (JsonElement line : found.getAsJsonArray("lines")) {
                // Cuts off the file path and keeps the text up to the first space, leaving just
                // the line marker.
                shown.add(line.getAsString().substring(jail("g/a.txt").length()).split(" ")[0]);
            }
            // Map.of iterates in no fixed order, so the pattern is the failure message that tells
            // the cases apart.
            assertEquals(c.getValue(), shown + " " + found.getAsJsonArray("fullyShown").size(), c.getKey());
        }
    }

    @Test
    void deadlineStopsARunawayRegex() throws Exception {
        write("slow.txt", "a".repeat(60) + "\n");
        long start = System.nanoTime();
        // Nested .* inside a repeated group backtracks at great length on sixty a's with no x, so
        // only the 300 ms deadline stops it, and the file counts as unread.
        JsonObject stopped = result(call("grep", "{\"pattern\":\"(.*a){25}x\",\"deadlineMs\":300,"
                + "\"walk\":{\"root\":\"" + jail("slow.txt") + "\"}}"));
        assertEquals("deadline", stopped.get("stoppedBy").getAsString());
        assertEquals(1, stopped.get("unreadCount").getAsLong());
        // The ten-second bound shows the search ended long before the regex could finish on its
        // own.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
    }

    /** The bridge stand-in, which keeps transfers in dir/transfers. */
    Path serveTransfers() {
        // The bridge accepts token tok, the same token the default service sends.
        bridge = new Bridge(0, "tok", dir.resolve("transfers")).start();
        return dir.resolve("transfers");
    }

    List<Path> staged() throws IOException {
        // Creates the staging folder if needed, so an empty list means no partial files were left
        // there.
        try (var files = Files.list(Files.createDirectories(root.resolve(".caldevik")))) {
            return files.toList();
        }
    }

    @Test
    void pullsWithProgressAndPushesBack() throws Exception {
        Path transfers = serveTransfers();
        // 600 KiB of seeded random bytes, enough for the two progress events checked below.
        byte[] jar = new byte[600 * 1024];
        new Random(1).nextBytes(jar);
        Files.write(transfers.resolve("t1"), jar);
        JsonObject pulled = result(call("pull", "{\"transferId\":\"t1\",\"path\":\"plugins/new/x.jar\"}"));
        assertEquals(jar.length, pulled.get("bytes").getAsLong());
        assertArrayEquals(jar, Files.readAllBytes(root.resolve("plugins/new/x.jar")));
        assertEquals(2, progress.size());
        assertEquals(jar.length, progress.get(1).get("total").getAsLong());
        assertTrue(progress.get(1).get("bytes").getAsLong() > progress.get(0).get("bytes").getAsLong());
        // Once the pull finishes, no staging file remains in .caldevik.
        assertEquals(List.of(), staged());

        // Pushes the file just pulled back to the bridge under a new id, and the copy must match
        // byte for byte.
        result(call("push", "{\"transferId\":\"t2\",\"path\":\"plugins/new/x.jar\"}"));
        assertArrayEquals(jar, Files.readAllBytes(transfers.resolve("t2")));
    }

    @Test
    void failedTransfersLeaveNothingBehind() throws Exception {
        Path transfers = serveTransfers();
        // An unknown transfer id fails without creating the target or leaving a staging file.
        assertEquals("TRANSFER_FAILED", code(call("pull", "{\"transferId\":\"gone\",\"path\":\"a.txt\"}")));
        assertFalse(Files.exists(root.resolve("a.txt")));
        assertEquals(List.of(), staged());

        write("b.txt", "b");
        // Same root, but with the token bad, which the bridge rejects, so the push fails and
        // stores nothing.
        FsService wrongToken = service(true, "bad");
        assertEquals("TRANSFER_FAILED", code(call(wrongToken, "push", "{\"transferId\":\"t3\",\"path\":\"b.txt\"}")));
        assertFalse(Files.exists(transfers.resolve("t3")));
    }

    void zip(String path, String... names) throws IOException {
        // Each entry's content is its own name, so a file's text shows which entry produced it.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(root.resolve(path)))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    void extractsInsideTheDestinationOnly() throws Exception {
        zip("pack.zip", "cfg/a.yml", "b.txt");
        JsonObject unpacked = result(call("extract", "{\"path\":\"pack.zip\",\"dest\":\"plugins/P\"}"));
        assertEquals(2, unpacked.get("entries").getAsLong());
        assertEquals("cfg/a.yml", Files.readString(root.resolve("plugins/P/cfg/a.yml")));

        zip("evil.zip", "ok.txt", "../../evil.txt");
        // The ../../ entry would land outside the destination, so the whole extract is refused and
        // not even the harmless ok.txt is left behind.
        assertEquals("OUTSIDE_ROOT", code(call("extract", "{\"path\":\"evil.zip\",\"dest\":\"plugins/Q\"}")));
        assertFalse(Files.exists(root.resolve("plugins/Q/ok.txt")));
        assertFalse(Files.exists(root.resolve("evil.txt")));
    }

    @Test
    void sweepKeepsTheInstanceFile() throws Exception {
        write(".caldevik/instance.json", "{\"id\":\"x\"}");
        write(".caldevik/pull-1234.part", "half");
        // Removes the leftover .part staging file but keeps instance.json.
        fs.sweepLeftovers();
        assertEquals(List.of(root.resolve(".caldevik/instance.json")), staged());
    }

    @Test
    void healthReportsWorkerAndTicks() throws Exception {
        // Reports 12.5 TPS and a longest gap of 250 ms, and says the last tick happened just now.
        ServerLoad.Ticks lagging = new ServerLoad.Ticks() {
            @Override public double tps() { return 12.5; }
            @Override public long takeLongestGapNanos() { return 250_000_000L; }
            @Override public long lastTickNanos() { return System.nanoTime(); }
        };
        FsService loaded = new FsService(Logger.getLogger("test"), GSON, root, lagging,
                ServerLoad.MainThread.none(), true, () -> "", () -> "");
        JsonObject health = loaded.health();
        loaded.shutdown();
        assertEquals("idle", health.get("worker").getAsString());
        assertEquals(12.5, health.get("tps").getAsDouble());
        // 250,000,000 ns becomes 250 ms; the default service, built with Ticks.NONE, reports no
        // tps at all.
        assertEquals(250, health.get("longestTickGapMs").getAsLong());
        assertFalse(fs.health().has("tps"));

        long start = System.nanoTime();
        // Each breathe pauses while the ticks report lag, so four calls take at least four
        // PAUSE_MS; given MainThread.current() instead, the same four calls finish sooner, so on
        // that thread the pause isn't taken in full.
        for (int i = 0; i < 4; i++) new Throttle(lagging, ServerLoad.MainThread.none()).breathe();
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(4 * Throttle.PAUSE_MS));
        start = System.nanoTime();
        for (int i = 0; i < 4; i++) new Throttle(lagging, ServerLoad.MainThread.current()).breathe();
        assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(4 * Throttle.PAUSE_MS));
    }
}
