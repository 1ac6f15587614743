/*
 * Runs the mod jar on one stub Fabric server shared by every case, with a stub bridge and a stub
 * update server on loopback ports. The cases run in a fixed order and check config seeding and
 * token auth, console command capture, the mod list, the environment and TPS reports, admin-only
 * commands and the update banner, and the socket closing on shutdown. The order is load-bearing:
 * the first case writes the token and bridge URL and reloads, every later case relies on the
 * authenticated connection that reload makes, and the last case stops the server. Every request
 * goes through ask, which finds the reply by the message id the bridge generated.
 */
package dev.caldevik.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.caldevik.shadow.gson.JsonElement;
import dev.caldevik.shadow.gson.JsonObject;
import dev.caldevik.shadow.gson.JsonParser;
import dev.caldevik.stubs.bridge.Bridge;
import dev.caldevik.stubs.bridge.UpdateServer;
import dev.caldevik.stubs.fabric.FabricServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The mod jar on the stand-in Fabric server (run in target/server, the tests' working directory),
 * against the bridge and update stand-ins. One server for all cases; the first one connects it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricModTest {
    private static final long WAIT = 15_000;
    private final Path config = Paths.get("config", "connybridge", "config.yml");
    private Bridge bridge;
    private UpdateServer updates;
    private FabricServer server;

    @BeforeAll
    void start() throws Exception {
        // Deleting the config makes the mod write its stock file with the placeholder token, which
        // the first case then edits.
        Files.deleteIfExists(config);
        // Port 0 lets the bridge take any free port; the first case reads it back through url()
        // when it writes the config.
        bridge = new Bridge(0, "secret", Paths.get("transfers")).start();
        // v1.1.0 is offered with a checksum that keeps it from being installed.
        updates = new UpdateServer(0, Files.writeString(Paths.get("update.jar"), "v1.1.0"), "v1.1.0", true).start();
        // Points the mod's update check at the local update server; it is set before the server
        // starts so that the first check already sees it.
        System.setProperty("caldevik.updateUrl", "http://127.0.0.1:" + updates.port());
        server = FabricServer.start(List.of(Paths.get("..", "CaldevikBridge-fabric-v1.0.0.jar")));
        // This log line shows the mod has started without a token, after writing the stock
        // config.yml the first case reads.
        assertNotNull(server.await(l -> l.contains("No server-token in config.yml"), WAIT));
    }

    @AfterAll
    void stop() throws Exception {
        server.stop();
        bridge.stop();
        updates.stop();
    }

    @Test
    @Order(1)
    void seedsStockConfigThenAuthenticatesWithItsToken() throws Exception {
        String yaml = Files.readString(config);
        assertTrue(yaml.contains("server-token: YOUR_TOKEN_HERE"), yaml);
        // The (?m) flag makes ^ and $ match at every line, so only the bridge-url line is
        // replaced, whatever its old value was.
        Files.writeString(config, yaml.replace("YOUR_TOKEN_HERE", "secret")
                .replaceAll("(?m)^bridge-url:.*$", "bridge-url: " + bridge.url()));
        // The reload makes the mod read the edited file and connect; await then takes the first
        // auth frame and removes it from the bridge's queue.
        server.type("caldevik reload");
        String auth = bridge.await(f -> f.contains("\"type\":\"auth\""), WAIT);
        assertNotNull(auth);
        JsonObject json = JsonParser.parseString(auth).getAsJsonObject();
        assertEquals("fabric", json.get("platform").getAsString());
        assertEquals("v1.0.0", json.get("pluginVersion").getAsString());
    }

    @Test
    @Order(2)
    void capturesConsoleCommandOutput() {
        JsonObject reply = ask("EXECUTE_COMMAND", "{\"command\":\"list\",\"runAsConsole\":true}");
        // No player has joined yet, so the vanilla list line ends after the colon with no names.
        assertEquals("There are 0 of a max of 20 players online: ",
                reply.getAsJsonArray("messages").get(0).getAsString());
    }

    @Test
    @Order(3)
    void listsTopLevelModsWithoutJavaOrLoaderDependencies() {
        Map<String, JsonObject> mods = new HashMap<>();
        for (JsonElement m : ask("LIST_PLUGINS_REQUEST", "{\"details\":true}").getAsJsonArray("plugins")) {
            mods.put(m.getAsJsonObject().get("name").getAsString(), m.getAsJsonObject());
        }
        // Passing the map as the failure message shows every listed mod if either entry is
        // missing.
        assertTrue(mods.containsKey("Minecraft") && mods.containsKey("Fabric Loader"), mods.toString());
        assertFalse(mods.containsKey("Java"));
        JsonObject ours = mods.get("CaldevikBridge");
        assertEquals("1.0.0", ours.get("version").getAsString());
        // Of its dependencies, only fabric-api is reported; java and the loader are left out.
        assertEquals("[\"fabric-api\"]", ours.get("depend").toString());
        assertEquals("https://chat.service.example", ours.get("website").getAsString());
    }

    @Test
    @Order(4)
    void reportsFabricEnvironment() {
        JsonObject env = ask("GET_SERVER_ENVIRONMENT_REQUEST", null);
        assertEquals("Fabric", env.get("software").getAsString());
        assertEquals(FabricServer.LOADER_VERSION, env.get("serverVersion").getAsString());
        assertEquals(FabricServer.MINECRAFT_VERSION, env.get("minecraftVersion").getAsString());
    }

    @Test
    @Order(5)
    void reportsTpsFromItsTicks() {
        assertTrue(ask("GET_SERVER_STATUS_REQUEST", null).get("tps").getAsDouble() > 0);
        // the health report carries a tick gap only once ticks reach the tracker
        assertNotNull(bridge.await(f -> f.matches(".*\"longestTickGapMs\":[1-9].*"), WAIT));
    }

    @Test
    @Order(6)
    void caldevikAndTheUpdateBannerNeedAdminLevel() throws Exception {
        // The update server offers v1.1.0 against the running v1.0.0, so the console announces it
        // even though the bad checksum blocks the install.
        assertNotNull(server.await(l -> l.contains("A new version of CaldevikBridge is available!"), WAIT));
        server.type("join Steve");
        server.type("join Alex op");
        assertNotNull(server.await(l -> l.contains("[to Alex] §e[Caldevik] A new plugin version is available!"), WAIT));
        // Steve joined without op, so he must not have been sent the banner.
        assertNull(server.await(l -> l.contains("[to Steve]"), 0));
        server.type("as Steve caldevik reconnect");
        server.type("as Alex caldevik reconnect");
        assertNotNull(server.await(l -> l.contains("[to Steve] §cYou do not have permission"), WAIT));
        assertNotNull(server.await(l -> l.contains("[to Alex] [Caldevik] Forcing a manual reconnection"), WAIT));
        // The op's reconnect makes the mod authenticate again, so a fresh auth frame must arrive;
        // the one from the first case was already removed.
        assertNotNull(bridge.await(f -> f.contains("\"type\":\"auth\""), WAIT));
    }

    @Test
    @Order(7)
    void stoppingTheServerClosesTheSocket() throws Exception {
        assertTrue(bridge.connected());
        server.stop();
        // Polls up to 500 times at 10 ms, about five seconds, for the bridge to see the socket
        // close.
        for (int i = 0; i < 500 && bridge.connected(); i++) {
            Thread.sleep(10);
        }
        assertFalse(bridge.connected());
    }

    /** Sends a request and returns the payload of the reply that carries its id. */
    private JsonObject ask(String action, String payload) {
        // send returns the random messageId it put in the envelope. The reply is the first frame
        // containing that id, and await removes it so no later case can match it again.
        String id = bridge.send(action, payload);
        String frame = bridge.await(f -> f.contains(id), WAIT);
        assertNotNull(frame, action);
        return JsonParser.parseString(frame).getAsJsonObject().getAsJsonObject("payload");
    }
}
