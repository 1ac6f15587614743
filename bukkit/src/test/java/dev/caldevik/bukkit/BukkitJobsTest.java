package dev.caldevik.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.caldevik.shadow.gson.JsonObject;
import dev.caldevik.shadow.gson.JsonParser;
import dev.caldevik.stubs.bridge.Bridge;
import dev.caldevik.stubs.bridge.UpdateServer;
import dev.caldevik.stubs.bukkit.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs through the plugin as the stand-in server runs it, in the working directory, against the bridge stand-in. */
class BukkitJobsTest {

    private static final String TOKEN = "test-token";
    private static final Path ROOT = Paths.get("").toAbsolutePath();
    private static final Path CONFIG = ROOT.resolve("plugins/CaldevikBridge/config.yml");
    private static Bridge bridge;
    private static UpdateServer updates;
    private StandInServer server;

    /** Before the plugin loads UpdateChecker: 1.1.0 is offered, with a checksum that keeps it from being installed. */
    @BeforeAll
    static void startBridge() throws Exception {
        bridge = new Bridge(0, TOKEN, ROOT.resolve("transfers")).start();
        updates = new UpdateServer(0, Files.writeString(ROOT.resolve("update.jar"), "1.1.0"), "1.1.0", true).start();
        System.setProperty("caldevik.updateUrl", "http://127.0.0.1:" + updates.port());
    }

    @AfterAll
    static void stopBridge() {
        bridge.stop();
        updates.stop();
    }

    @AfterEach
    void stopServer() throws Exception {
        server.stop();
    }

    /** A clean server folder, with the given config.yml if not null. */
    private void start(String config) throws Exception {
        for (Path dir : List.of(ROOT.resolve("plugins"), ROOT.resolve(".caldevik"))) {
            if (Files.exists(dir)) {
                try (Stream<Path> all = Files.walk(dir)) {
                    all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
        if (config != null) {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, config);
        }
        bridge.received().clear();
        Path plugin = Paths.get(CaldevikBukkitPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        server = StandInServer.start(ROOT, List.of(plugin));
    }

    private static String config(String more) {
        return "server-token: " + TOKEN + "\nbridge-url: " + bridge.url() + "\n" + more;
    }

    private static JsonObject awaitAuth() throws InterruptedException {
        String auth = bridge.await(f -> f.contains("\"type\":\"auth\""), 10_000);
        assertNotNull(auth, "no auth frame");
        for (int i = 0; i < 500 && !bridge.connected(); i++) {
            Thread.sleep(10);
        }
        return JsonParser.parseString(auth).getAsJsonObject();
    }

    /** The payload of the reply to a request. */
    private static JsonObject ask(String action, String payload) {
        String id = bridge.send(action, payload);
        String reply = bridge.await(f -> f.contains(id), 10_000);
        assertNotNull(reply, "no reply to " + action);
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("payload");
    }

    private void awaitLine(String text) throws InterruptedException {
        assertNotNull(server.await(line -> line.contains(text), 10_000), "no console line with " + text);
    }

    @Test
    void startsWithTokenAndAnswersTheBridgeUntilStopped() throws Exception {
        start(config(""));
        JsonObject auth = awaitAuth();
        assertTrue(auth.get("capabilities").toString().contains("fs.v1"));
        assertEquals(ROOT.toString(), auth.get("root").getAsString());
        String instance = Files.readString(ROOT.resolve(".caldevik/instance.json"));
        assertTrue(instance.contains(auth.get("instanceId").getAsString()));
        assertFalse(auth.get("os").getAsString().isBlank());
        assertTrue(auth.get("ready").getAsBoolean() || bridge.await(f -> f.contains("\"ready\""), 5_000) != null);
        assertTrue(Files.readString(CONFIG).contains("auto-update: true"));

        awaitLine("A new version of CaldevikBridge is available!");
        server.type("join Alex");
        awaitLine("Alex joined the game");
        assertEquals("[\"There are 1 of a max of 20 players online: Alex\"]",
            ask("EXECUTE_COMMAND", "{\"command\":\"list\"}").get("messages").toString());
        assertTrue(ask("EXECUTE_COMMAND", "{\"command\":\"nosuch\"}").toString().contains("Unknown command"));

        assertTrue(ask("FETCH_LOGS_REQUEST", "{\"tail\":20}").toString().contains("Alex joined the game"));

        JsonObject status = ask("GET_SERVER_STATUS_REQUEST", null);
        assertEquals(1, status.get("onlinePlayers").getAsInt());
        assertEquals(20, status.get("maxPlayers").getAsInt());
        // the health report carries a tick gap only once ticks reach the tracker
        assertNotNull(bridge.await(f -> f.matches(".*\"longestTickGapMs\":[1-9].*"), 10_000));

        server.type("join Ops op");
        awaitLine("[to Ops] [Caldevik] A new plugin version is available!");
        assertTrue(server.output().stream().noneMatch(line -> line.contains("[to Alex]")));

        String plugins = ask("LIST_PLUGINS_REQUEST", null).toString();
        assertTrue(plugins.contains("\"name\":\"CaldevikBridge\",\"version\":\"1.0.0\",\"enabled\":true"), plugins);
        assertFalse(plugins.contains("CaldevikBukkitPlugin"));
        String details = ask("LIST_PLUGINS_REQUEST", "{\"details\":true}").toString();
        assertTrue(details.contains("\"main\":\"dev.caldevik.bukkit.CaldevikBukkitPlugin\""), details);
        assertTrue(details.contains("\"apiVersion\":\"1.20\""), details);

        String environment = ask("GET_SERVER_ENVIRONMENT_REQUEST", null).toString();
        assertTrue(environment.contains("\"bukkit\"") && environment.contains("StandInBukkit")
            && environment.contains("1.21.4-R0.1-SNAPSHOT"), environment);

        JsonObject list = ask("FS_REQUEST", "{\"op\":\"list\",\"args\":{\"path\":\".\"}}");
        assertTrue(list.get("ok").getAsBoolean(), list.toString());
        assertTrue(list.get("result").toString().contains("plugins"), list.toString());

        server.stop();
        for (int i = 0; i < 500 && bridge.connected(); i++) {
            Thread.sleep(10);
        }
        assertFalse(bridge.connected());
        assertTrue(server.output().stream().anyMatch(line -> line.contains("Disconnected")));
    }

    @Test
    void noTokenWarnsUntilReloadAndCommandsAnswer() throws Exception {
        start(null);
        assertTrue(Files.readString(CONFIG).contains("server-token: YOUR_TOKEN_HERE"));
        awaitLine("ERROR]: [CaldevikBridge] [Caldevik] No server-token in config.yml");
        awaitLine("WARN]: [CaldevikBridge] [Caldevik] This server has no token.");

        server.type("join Steve");
        server.type("as Steve caldevik reload");
        awaitLine("[to Steve] You do not have permission to use this command.");

        Files.writeString(CONFIG, config(""));
        server.type("caldevik reload");
        awaitAuth();
        assertTrue(bridge.connected());
        awaitLine("Config reloaded and connection restarted.");

        server.type("/caldevik");
        awaitLine("INFO]: [Caldevik] Usage: /caldevik <reconnect|reload>");

        server.type("caldevik reconnect");
        awaitLine("Forcing a manual reconnection");
        awaitAuth();
    }

    @Test
    void fileAccessOffRefusesFileRequests() throws Exception {
        start(config("file-access: false\n"));
        assertEquals("[]", awaitAuth().get("capabilities").toString());
        JsonObject refused = ask("FS_REQUEST", "{\"op\":\"list\",\"args\":{\"path\":\".\"}}");
        assertEquals("DISABLED", refused.get("code").getAsString());
    }
}
