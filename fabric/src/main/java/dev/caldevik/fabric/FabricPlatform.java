/*
 * Adapts one running Fabric server to the core's Platform interface. Configuration lives in the
 * loader's config directory and is seeded from the copy bundled in the mod. Ticks arrive through
 * tick(), which the mod's end-of-tick callback calls. Commands and admin messages are handed to
 * the server thread with server.execute, and plugin lists are built from the loader's mod
 * metadata. The only mutable state is the tick runnable, which everyTick writes and each tick
 * reads.
 */
package dev.caldevik.fabric;

import dev.caldevik.core.CaldevikConfig;
import dev.caldevik.core.CaldevikCore;
import dev.caldevik.core.Platform;
import dev.caldevik.core.ServerEnvironment;
import dev.caldevik.core.Slf4jLogger;
import dev.caldevik.fs.ServerLoad;
import dev.caldevik.models.Plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Person;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/**
 * Fabric implementation of {@link Platform}.
 *
 * <p>The reported plugin list is every top-level loaded mod; mods nested inside
 * another mod's jar are skipped.
 */
final class FabricPlatform implements Platform {

    /** Dependency ids that are left out of the reported dependency lists. */
    private static final Set<String> LOADER_IDS = new HashSet<>(Arrays.asList(
            "minecraft", "fabricloader", "java"));

    private final MinecraftServer server;
    private final String version;
    private final Logger logger = new Slf4jLogger(LoggerFactory.getLogger("CaldevikBridge"));
    /**
     * Captured in the constructor, which runs inside the SERVER_STARTED callback, so it records
     * the thread that callback runs on.
     */
    private final ServerLoad.MainThread mainThread;

    /**
     * Volatile so that a runnable set from another thread is seen by the next tick.
     */
    private volatile Runnable tick;

    FabricPlatform(MinecraftServer server) {
        this.server = server;
        // Read once from this mod's container metadata, or "unknown" when the container is
        // missing, then passed through CaldevikCore.releaseVersion.
        this.version = CaldevikCore.releaseVersion(versionOf(CaldevikFabricMod.ID));
        this.mainThread = ServerLoad.MainThread.current();
    }

    static boolean isAdmin(CommandSourceStack source) {
        // True when the source has the admin permission level; used for the join banner, for admin
        // messages and for every /caldevik permission check.
        return Commands.hasPermission(Commands.LEVEL_ADMINS).test(source);
    }

    private static String versionOf(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    @Override public String id() {
        return "fabric";
    }

    @Override public String pluginVersion() {
        return version;
    }

    @Override public Logger logger() {
        return logger;
    }

    @Override
    public Path dataFolder() {
        return FabricLoader.getInstance().getConfigDir().resolve(CaldevikFabricMod.ID);
    }

    @Override
    public CaldevikConfig loadConfig() throws IOException {
        Path folder = dataFolder();
        Path file = folder.resolve("config.yml");

        // Seed from the bundled default on first run.
        if (!Files.exists(file)) {
            Optional<Path> shipped = FabricLoader.getInstance()
                    .getModContainer(CaldevikFabricMod.ID)
                    .flatMap(c -> c.findPath("config.yml"));
            // If the mod bundles no config.yml, nothing is copied and loading still goes ahead; an
            // existing file is never overwritten, because the copy is only reached when the file
            // is absent.
            if (shipped.isPresent()) {
                Files.createDirectories(folder);
                Files.copy(shipped.get(), file);
            }
        }
        return CaldevikConfig.load(folder);
    }

    @Override
    public boolean everyTick(Runnable tick) {
        this.tick = tick;
        // Always reports true; a second call replaces the earlier runnable instead of adding
        // another.
        return true;
    }

    /** Invoked from the tick callback on the server thread. */
    void tick() {
        // Read once into a local so a concurrent everyTick cannot swap the runnable between the
        // null check and the call.
        Runnable t = tick;
        if (t != null) t.run();
    }

    @Override
    public ServerLoad.MainThread mainThread() {
        return mainThread;
    }

    @Override
    public CompletableFuture<?> runCommand(String command, Consumer<String> output) {
        // The future completes after the command has run on the server thread, not when this
        // method returns; anything thrown there, Errors included, completes it exceptionally
        // instead of escaping into the server's task queue.
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.execute(() -> {
            try {
                // The server's own command source is wrapped in Capture, so command output goes to
                // the consumer with colour codes removed.
                server.getCommands().performPrefixedCommand(
                        server.createCommandSourceStack().withSource(new Capture(server, output)),
                        command);
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    @Override public int onlinePlayers() {
        return server.getPlayerCount();
    }

    @Override public int maxPlayers() {
        return server.getPlayerList().getMaxPlayers();
    }

    @Override
    public List<Plugin> plugins(boolean details) {
        List<Plugin> mods = new ArrayList<>();
        for (ModContainer c : FabricLoader.getInstance().getAllMods()) {
            ModMetadata m = c.getMetadata();
            if (c.getContainingMod().isPresent()) continue; // nested inside another mod
            String id = m.getId();
            // The "java" entry is skipped here, but minecraft and fabricloader stay in the list;
            // LOADER_IDS only filters dependency lists.
            if (id.equals("java")) continue;

            String version = m.getVersion().getFriendlyString();

            // Without details only name, version and the constant true are set; every other Plugin
            // field is null.
            if (!details) {
                mods.add(new Plugin(m.getName(), version, true, null, null,
                        null, null, null, null, null, null));
                continue;
            }

            List<String> depend = new ArrayList<>();
            List<String> softDepend = new ArrayList<>();
            for (ModDependency dep : m.getDependencies()) {
                if (LOADER_IDS.contains(dep.getModId())) continue;
                // DEPENDS goes to the hard list, RECOMMENDS and SUGGESTS to the soft list; every
                // other kind is dropped.
                if (dep.getKind() == ModDependency.Kind.DEPENDS) depend.add(dep.getModId());
                else if (dep.getKind() == ModDependency.Kind.RECOMMENDS
                        || dep.getKind() == ModDependency.Kind.SUGGESTS) {
                    softDepend.add(dep.getModId());
                }
            }

            List<String> authors = new ArrayList<>();
            for (Person p : m.getAuthors()) authors.add(p.getName());

            // A blank description, an empty author list and a missing homepage contact each become
            // null.
            mods.add(new Plugin(m.getName(), version, true,
                    m.getDescription().trim().isEmpty() ? null : m.getDescription().trim(),
                    authors.isEmpty() ? null : authors,
                    m.getContact().get("homepage").orElse(null),
                    null, null, depend, softDepend, null));
        }
        return mods;
    }

    @Override
    public ServerEnvironment environment() {
        // The loader version comes from the fabricloader container, so it reads "unknown" if that
        // container is absent.
        return new ServerEnvironment("Fabric", versionOf("fabricloader"), null, server.getServerVersion());
    }

    @Override
    public void messageAdmins(List<String> lines) {
        // Delivery is queued onto the server thread, so this returns before any message is sent,
        // and the player list is read when the task runs.
        server.execute(() -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (!isAdmin(player.createCommandSourceStack())) continue;
                for (String line : lines) {
                    player.sendSystemMessage(Component.literal(line));
                }
            }
        });
    }

    /**
     * Captures command output and strips the colour codes from it.
     */
    private static final class Capture implements CommandSource {
        /**
         * Matches the section sign plus the one character after it, so "§aReady" becomes "Ready".
         */
        private static final Pattern COLOUR_CODE = Pattern.compile("§.");

        private final MinecraftServer server;
        private final Consumer<String> output;

        Capture(MinecraftServer server, Consumer<String> output) {
            this.server = server;
            this.output = output;
        }

        @Override public void sendSystemMessage(Component message) {
            output.accept(COLOUR_CODE.matcher(message.getString()).replaceAll(""));
        }

        /**
         * Accepting both success and failure feedback lets error messages from the command reach
         * the consumer too.
         */
        @Override public boolean acceptsSuccess() {
            return true;
        }

        @Override public boolean acceptsFailure() {
            return true;
        }

        @Override public boolean shouldInformAdmins() {
            return server.shouldInformAdmins();
        }
    }
}
