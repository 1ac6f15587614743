package dev.caldevik.core;

import dev.caldevik.fs.ServerLoad;
import dev.caldevik.models.Plugin;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * A concrete server host. The core owns lifecycle and shared scheduling; the
 * platform adapter supplies host-shaped commands, senders, permissions and
 * schedulers.
 */
public interface Platform {
    /** The versions view's {@code platform} value, never shown to anyone. */
    String id();

    /** The platform jar's own version string for ingest payloads. */
    String pluginVersion();

    /** The host's logger; every background failure is surfaced through it. */
    Logger logger();

    /** The platform plugin folder holding {@code config.yml}. */
    Path dataFolder();

    /**
     * This plugin's jar on disk, for the auto-updater to replace; null where it
     * can't be found.
     */
    default Path pluginJar() {
        // This is the location of the implementing class, so the adapter's own jar. A missing code
        // source, or a location that isn't a file path, gives null.
        try {
            return Paths.get(getClass().getProtectionDomain()
                .getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | RuntimeException e) {
            return null;
        }
    }

    /** Current server file root: the working directory. */
    default Path serverRoot() {
        // The empty path resolves against the working directory, and normalize drops any "."
        // parts.
        return Paths.get("").toAbsolutePath().normalize();
    }

    /** Where the host keeps its current server log. */
    default Path latestLog() {
        // This is built from serverRoot(), so overriding that moves this path too.
        return serverRoot().resolve("logs").resolve("latest.log");
    }

    /** The token and bridge URL Caldevik needs before opening its WebSocket. */
    default CaldevikConfig loadConfig() throws IOException {
        // Writes the stock config.yml first if the data folder has none.
        return CaldevikConfig.load(dataFolder());
    }

    /**
     * Registers {@code tick} with the host's main-thread tick loop, feeding the
     * TPS tracker. Return true on success (the core then treats TPS as
     * available). The default returns false — no main thread to tick against —
     * so {@code tps()} stays null.
     */
    default boolean everyTick(Runnable tick) {
        // The core calls this once, in load(). Returning true also turns on TPS and tick data for
        // metrics.
        return false;
    }

    /** The main-thread dispatch handed to the file service; none by default. */
    default ServerLoad.MainThread mainThread() {
        return ServerLoad.MainThread.none();
    }

    /** Executes a host command, passing its output to {@code output}. */
    CompletableFuture<?> runCommand(String command, Consumer<String> output);

    int onlinePlayers();

    int maxPlayers();

    List<Plugin> plugins(boolean includeDetails);

    /** The runtime fingerprint inputs this host can contribute; see {@link ServerEnvironment}. */
    ServerEnvironment environment();

    /** Shows {@code messages} to every player with the admin permission. */
    void messageAdmins(List<String> messages);

}
