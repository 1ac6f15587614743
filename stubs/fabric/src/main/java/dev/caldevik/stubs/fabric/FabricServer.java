/* Stand-in for a dedicated Fabric server (Fabric Loader, Fabric API and Minecraft's server) run in its server folder. */
package dev.caldevik.stubs.fabric;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * A server run in the working directory: it loads mods, calls their {@code server} entrypoints,
 * builds the command tree, then on its own thread fires SERVER_STARTED, ticks 20 times a second
 * and fires SERVER_STOPPING once {@code stop} is run. Console lines are commands, except the host
 * controls {@code join <name> [op]}, {@code leave <name>} and {@code as <name> <command>}.
 * Everything printed goes to standard output and {@code logs/latest.log}.
 */
public final class FabricServer extends MinecraftServer implements FabricLoader {
    public static final String MINECRAFT_VERSION = "1.21.1";
    public static final String LOADER_VERSION = "0.16.9";

    private final List<ModContainer> mods = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final OutputStream log;
    private final Thread thread = new Thread(this::run, "Server thread");
    private volatile boolean running = true;

    private FabricServer() throws IOException {
        Files.createDirectories(Paths.get("logs"));
        log = new BufferedOutputStream(Files.newOutputStream(Paths.get("logs", "latest.log")));
        PrintStream console = new PrintStream(new Tee(), true, StandardCharsets.UTF_8);
        System.setOut(console);
        System.setErr(console);
    }

    /** Runs the server on the jars in {@code mods/}, reading console lines from standard input. */
    public static void main(String[] args) throws Exception {
        List<Path> jars = new ArrayList<>();
        if (Files.isDirectory(Paths.get("mods"))) {
            try (Stream<Path> files = Files.list(Paths.get("mods"))) {
                files.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        FabricServer server = start(jars);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) server.type(line);
            } catch (IOException ignored) {
                // No more console input; the server keeps running.
            }
        }, "Console");
        console.setDaemon(true);
        console.start();
        server.thread.join();
        server.close();
        System.exit(0);
    }

    /** Starts a server in the working directory with the mods at {@code modPaths} (jars or folders). */
    public static FabricServer start(List<Path> modPaths) throws Exception {
        FabricServer server = new FabricServer();
        server.load(modPaths);
        return server;
    }

    private void load(List<Path> modPaths) throws Exception {
        Stream.of(ServerLifecycleEvents.SERVER_STARTED, ServerLifecycleEvents.SERVER_STOPPING,
                ServerTickEvents.END_SERVER_TICK, ServerPlayConnectionEvents.JOIN, CommandRegistrationCallback.EVENT)
                .forEach(e -> e.handlers().clear());
        FabricLoader.INSTANCE.set(this);
        mods.add(Mod.builtIn("minecraft", "Minecraft", MINECRAFT_VERSION));
        mods.add(Mod.builtIn("fabricloader", "Fabric Loader", LOADER_VERSION));
        mods.add(Mod.builtIn("java", "Java", System.getProperty("java.specification.version")));
        List<DedicatedServerModInitializer> entrypoints = new ArrayList<>();
        // The depends and breaks lists read into each Mod are never checked here, while Fabric
        // Loader refuses to start when a required mod is missing or a breaking one is present.
        for (Path path : modPaths) {
            Mod mod = Mod.read(Files.isDirectory(path) ? path : FileSystems.newFileSystem(path).getPath("/"));
            // Each mod gets its own class loader, whose parent is the server's, so one mod cannot
            // see another's classes; Fabric Loader loads all mods through one shared class loader.
            ClassLoader loader = new URLClassLoader(new URL[] {path.toUri().toURL()}, getClass().getClassLoader());
            for (String name : mod.entrypoints()) {
                entrypoints.add((DedicatedServerModInitializer) Class.forName(name, true, loader)
                        .getDeclaredConstructor().newInstance());
            }
            mods.add(mod);
        }
        LOG.info("Loading {} mods: {}", mods.size(), mods.stream().map(m -> ((Mod) m).id()).toList());
        for (DedicatedServerModInitializer entrypoint : entrypoints) entrypoint.onInitializeServer();

        CommandDispatcher<CommandSourceStack> dispatcher = getCommands().getDispatcher();
        dispatcher.register(Commands.literal("list").executes(ctx -> {
            List<String> names = getPlayerList().getPlayers().stream().map(ServerPlayer::getScoreboardName).toList();
            ctx.getSource().sendSuccess(Component.literal("There are " + names.size() + " of a max of "
                    + getPlayerList().getMaxPlayers() + " players online: " + String.join(", ", names)));
            return names.size();
        }));
        dispatcher.register(Commands.literal("stop").executes(ctx -> {
            if (!ctx.getSource().hasPermission(4)) throw new CommandSyntaxException("Unknown or incomplete command");
            ctx.getSource().sendSuccess(Component.literal("Stopping the server"));
            running = false;
            return 1;
        }));
        // The registry access goes to handlers as null, where Fabric API passes the server's
        // CommandBuildContext.
        fire(CommandRegistrationCallback.EVENT,
                h -> h.register(dispatcher, null, Commands.CommandSelection.DEDICATED));
        thread.start();
    }

    /** The server thread: started, ticking, stopping. */
    private void run() {
        fire(ServerLifecycleEvents.SERVER_STARTED, h -> h.onServerStarted(this));
        LOG.info("Done! Commands: list, stop, join <name> [op], leave <name>, as <name> <command>");
        long next = System.nanoTime();
        while (running) {
            runTasks();
            fire(ServerTickEvents.END_SERVER_TICK, h -> h.onEndTick(this));
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        fire(ServerLifecycleEvents.SERVER_STOPPING, h -> h.onServerStopping(this));
        LOG.info("Stopped");
    }

    private static <T> void fire(Event<T> event, Consumer<T> call) {
        for (T handler : event.handlers()) {
            try {
                call.accept(handler);
            } catch (RuntimeException e) {
                LOG.error("Event handler failed", e);
            }
        }
    }

    /** Takes one console line, as typed into the server's standard input. */
    public void type(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "" -> { }
            case "join", "leave", "as" -> {
                if (words.length < (words[0].equals("as") ? 3 : 2)) {
                    LOG.info("Usage: join <name> [op] | leave <name> | as <name> <command>");
                } else {
                    execute(() -> control(words));
                }
            }
            default -> execute(() -> getCommands().performPrefixedCommand(createCommandSourceStack(), line.trim()));
        }
    }

    private void control(String[] words) {
        List<ServerPlayer> players = getPlayerList().getPlayers();
        Optional<ServerPlayer> named = players.stream().filter(p -> p.getScoreboardName().equals(words[1])).findFirst();
        if (words[0].equals("join")) {
            ServerPlayer player = new ServerPlayer(words[1], words.length > 2 && words[2].equals("op") ? 4 : 0);
            players.add(player);
            LOG.info("{} joined the game", words[1]);
            // The packet sender is null here, where Fabric API passes a PacketSender for the
            // player.
            fire(ServerPlayConnectionEvents.JOIN, h -> h.onPlayReady(new ServerGamePacketListenerImpl(player), null, this));
        } else if (named.isEmpty()) {
            LOG.info("No player named {}", words[1]);
        } else if (words[0].equals("leave")) {
            players.remove(named.get());
            LOG.info("{} left the game", words[1]);
        } else {
            getCommands().performPrefixedCommand(named.get().createCommandSourceStack(), words[2]);
        }
    }

    /**
     * The first console line so far or within {@code timeoutMs} that {@code match} accepts, or
     * null when none comes.
     */
    public String await(Predicate<String> match, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            for (int seen = 0; ; seen++) {
                while (seen == lines.size()) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) return null;
                    lines.wait(left);
                }
                if (match.test(lines.get(seen))) return lines.get(seen);
            }
        }
    }

    /** Stops the server as the {@code stop} command does, and waits until it has. */
    public void stop() throws InterruptedException, IOException {
        running = false;
        thread.join();
        close();
    }

    /** Gives standard output and error back and closes the log. */
    private void close() throws IOException {
        System.setOut(stdout);
        System.setErr(stderr);
        log.close();
        FabricLoader.INSTANCE.compareAndSet(this, null);
    }

    @Override public String getServerVersion() {
        return MINECRAFT_VERSION;
    }

    @Override public Optional<ModContainer> getModContainer(String id) {
        // Only the id is compared; Fabric Loader also finds a mod under the ids it lists in
        // provides.
        return mods.stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }

    @Override public Path getConfigDir() {
        return Paths.get("config").toAbsolutePath();
    }

    @Override public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableList(mods);
    }

    /** Copies what is printed to the real standard output and the log, and keeps its lines. */
    private final class Tee extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        @Override public synchronized void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override public synchronized void write(byte[] b, int off, int len) throws IOException {
            stdout.write(b, off, len);
            log.write(b, off, len);
            for (int i = off; i < off + len; i++) {
                if (b[i] != '\n') {
                    if (b[i] != '\r') line.write(b[i]);
                    continue;
                }
                synchronized (lines) {
                    lines.add(line.toString(StandardCharsets.UTF_8));
                    lines.notifyAll();
                }
                line.reset();
            }
        }

        @Override public synchronized void flush() throws IOException {
            stdout.flush();
            log.flush();
        }
    }
}
