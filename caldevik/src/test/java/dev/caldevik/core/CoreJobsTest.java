/*
 * Runs a whole CaldevikCore against a local Bridge server and an update server, through a minimal
 * Platform whose folders sit in a temporary root. The tests follow login, heartbeat, a metrics
 * query, the self-update, reload, reconnect backoff and shutdown by polling the frames the bridge
 * received and the captured log lines. The update server and its system property are shared by the
 * class, while each test gets its own root, bridge and core, which AfterEach stops.
 */
package dev.caldevik.core;

import dev.caldevik.models.Plugin;
import dev.caldevik.stubs.bridge.Bridge;
import dev.caldevik.stubs.bridge.UpdateServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/** The core's own jobs against the bridge and update stand-ins, through a bare Platform. */
class CoreJobsTest {

    @TempDir
    static Path offered;
    private static UpdateServer updates;

    /** Before any core exists: UpdateChecker reads the setting once, when it loads. */
    @BeforeAll
    static void offerAnUpdate() throws IOException {
        // Port 0 lets the server pick a free port, which port() reports once it has started; it
        // serves version 1.1.0 with the jar file written here.
        updates = new UpdateServer(0, Files.writeString(offered.resolve("update.jar"), "the new jar"), "1.1.0", false).start();
        System.setProperty("caldevik.updateUrl", "http://127.0.0.1:" + updates.port());
    }

    @AfterAll
    static void stopUpdates() {
        updates.stop();
    }

    @TempDir
    Path root;

    private final List<String> logged = new CopyOnWriteArrayList<>();
    private Bridge bridge;
    private CaldevikCore core;

    @AfterEach
    void stop() {
        // The null checks cover tests that fail before starting, and the first test nulls core
        // after stopping it itself.
        if (core != null) core.stop();
        if (bridge != null) bridge.stop();
    }

    @Test
    void startsAuthenticatesBeatsAnswersMetricsUpdatesItselfAndStops() throws Exception {
        bridge = new Bridge(0, "secret", root.resolve("transfers")).start();
        // Named with the running version 1.0.0 and placed at the path pluginJar returns, so the
        // update can replace it.
        Path jar = Files.writeString(Files.createDirectories(root.resolve("plugins")).resolve("CaldevikBridge-1.0.0.jar"), "old");
        core = start("server-token: secret\nbridge-url: " + bridge.url() + "\n");

        String auth = bridge.await(f -> f.contains("\"type\":\"auth\""), 10_000);
        assertTrue(auth.contains("\"fs.v1\"") && auth.contains("\"instanceId\":\"" + core.instanceId() + "\""), auth);
        // The ready flag may come inside the auth frame or as a frame of its own; either passes.
        assertTrue(auth.contains("\"ready\":true") || bridge.await(f -> f.contains("\"type\":\"ready\""), 5_000) != null);
        assertNotNull(bridge.await(f -> f.contains("PLUGIN_HEALTH"), 10_000), "a heartbeat within 5 s");

        // send returns the request id, and the reply is found by searching the received frames for
        // that id.
        String id = bridge.send("METRICS_QUERY_REQUEST", "{\"series\":\"players\",\"hours\":1}");
        String metrics = bridge.await(f -> f.contains(id), 10_000);
        assertTrue(metrics.contains("\"enabled\":true") && metrics.contains("\"unit\":\"players\""), metrics);

        // auto-update is on by default here, so the core downloads 1.1.0, writes it under the new
        // version's name and deletes the old jar.
        await(() -> Files.exists(root.resolve("plugins/CaldevikBridge-1.1.0.jar")));
        assertEquals("the new jar", Files.readString(root.resolve("plugins/CaldevikBridge-1.1.0.jar")));
        assertFalse(Files.exists(jar));
        assertTrue(String.join("\n", core.updates().joinBanner()).contains("is installed"));

        core.stop();
        await(() -> !bridge.connected());
        // Already stopped, so AfterEach must not stop it again.
        core = null;
    }

    @Test
    void backsOffOnAWrongTokenReloadsAndReconnectsAfterTheBridgeDrops() throws Exception {
        bridge = new Bridge(0, "secret", root.resolve("transfers")).start();
        // Turns off auto-update so no download runs while the backoff is being watched.
        String config = "bridge-url: " + bridge.url() + "\nauto-update: false\n";
        core = start("server-token: wrong\n" + config);
        // Waiting for the 4 s line means the 1 s and 2 s attempts have already failed, which the
        // next assertion checks along with the failure message.
        await(() -> logged.contains("[Caldevik] Reconnecting in 4s..."));
        assertTrue(logged.containsAll(List.of("[Caldevik] Authentication failed — check your token in config.yml",
                "[Caldevik] Reconnecting in 1s...", "[Caldevik] Reconnecting in 2s...")), logged::toString);

        List<String> replies = new CopyOnWriteArrayList<>();
        // A console sender with every permission that collects the command's replies.
        Sender console = new Sender() {
            @Override public boolean hasPermission(String permission) { return true; }
            @Override public void sendMessage(String message) { replies.add(message); }
        };
        Files.writeString(root.resolve("plugins/CaldevikBridge/config.yml"), "server-token: secret\n" + config);
        core.handleCommand(console, new String[] {"reload"});
        await(bridge::connected);

        // A config with no token makes reload fail with an error reply, yet the client that is
        // already connected keeps answering requests.
        Files.writeString(root.resolve("plugins/CaldevikBridge/config.yml"), config);
        core.handleCommand(console, new String[] {"reload"});
        assertEquals("§c[Caldevik] Failed to load token from config.yml", replies.get(replies.size() - 1));
        String id = bridge.send("GET_SERVER_STATUS_REQUEST", null);
        assertNotNull(bridge.await(f -> f.contains(id), 10_000), "the old client still answers");

        // Clearing the log isolates the reconnect's lines; seeing 1 s again shows the earlier
        // successful login reset the backoff.
        logged.clear();
        bridge.drop();
        await(bridge::connected);
        assertTrue(logged.contains("[Caldevik] Reconnecting in 1s..."), logged::toString);
    }

    private CaldevikCore start(String config) throws IOException {
        Files.createDirectories(root.resolve("plugins/CaldevikBridge"));
        Files.writeString(root.resolve("plugins/CaldevikBridge/config.yml"), config);
        // A separate anonymous logger without parent handlers, so every message lands in logged
        // and none is printed.
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { logged.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        CaldevikCore started = new CaldevikCore(new Platform() {
            @Override public String id() { return "bukkit"; }
            @Override public String pluginVersion() { return "1.0.0"; }
            @Override public Logger logger() { return log; }
            @Override public Path dataFolder() { return root.resolve("plugins/CaldevikBridge"); }
            @Override public Path serverRoot() { return root; }
            @Override public Path pluginJar() { return root.resolve("plugins/CaldevikBridge-1.0.0.jar"); }
            // Commands complete at once with no output; the player counts, plugin list and
            // environment are fixed values.
            @Override public CompletableFuture<?> runCommand(String command, Consumer<String> output) {
                return CompletableFuture.completedFuture(null);
            }
            @Override public int onlinePlayers() { return 0; }
            @Override public int maxPlayers() { return 20; }
            @Override public List<Plugin> plugins(boolean details) { return List.of(); }
            @Override public ServerEnvironment environment() { return new ServerEnvironment("Test", "1", "1"); }
            @Override public void messageAdmins(List<String> messages) { }
        });
        started.start();
        return started;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 20 ms for up to 15 s; on timeout the failure message includes everything logged
     * so far.
     */
    void await(Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!check.ok()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out; logged: " + logged);
            Thread.sleep(20);
        }
    }
}
