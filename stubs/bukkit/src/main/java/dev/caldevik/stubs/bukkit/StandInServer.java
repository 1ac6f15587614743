/* Stand-in for a Paper server process: loads plugins, runs the main thread, reads the console. */
package dev.caldevik.stubs.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A server in a folder: loads each plugin by its plugin.yml, enables it on the main thread, ticks 20
 * times a second running scheduled tasks and console lines, and writes its console to stdout and
 * {@code logs/latest.log}. Besides server commands, the console takes {@code join <name> [op]},
 * {@code leave <name>} and {@code as <name> <command...>}.
 */
public final class StandInServer implements Server, BukkitScheduler, PluginManager {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final long TICK_NANOS = 50_000_000L;

    private final Path folder;
    private final List<Path> pluginPaths;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Registered> commands = new HashMap<>();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Queue<Task> pending = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch started = new CountDownLatch(1);
    private final Writer log;
    private final Thread main = new Thread(this::run, "Server thread");
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            log(Level.INFO, ChatColor.stripColor(message), null);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private volatile long tick;
    private volatile boolean running = true;

    private record Registered(JavaPlugin plugin, Command command) {
    }

    private record Route(Plugin plugin, Listener listener, Method method) {
    }

    private static final class Task {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long next;

        Task(Plugin plugin, Runnable body, long next, long period) {
            this.plugin = plugin;
            this.body = body;
            this.next = next;
            this.period = period;
        }
    }

    private StandInServer(Path folder, List<Path> pluginPaths) throws IOException {
        this.folder = folder.toAbsolutePath();
        this.pluginPaths = pluginPaths;
        Files.createDirectories(this.folder.resolve("logs"));
        this.log = Files.newBufferedWriter(this.folder.resolve("logs").resolve("latest.log"));
    }

    /** Starts a server in {@code folder} with the given plugin jars or class folders, once it's done starting. */
    public static StandInServer start(Path folder, List<Path> pluginPaths) throws IOException, InterruptedException {
        StandInServer server = new StandInServer(folder, pluginPaths);
        Bukkit.setServer(server);
        server.main.start();
        server.started.await(60, TimeUnit.SECONDS);
        return server;
    }

    /** Runs the server in the working directory with {@code plugins/*.jar}, reading the console from stdin. */
    public static void main(String[] args) throws Exception {
        List<Path> jars = new ArrayList<>();
        Path dir = Paths.get("plugins");
        Files.createDirectories(dir);
        try (DirectoryStream<Path> found = Files.newDirectoryStream(dir, "*.jar")) {
            found.forEach(jars::add);
        }
        Collections.sort(jars);
        StandInServer server = start(Paths.get(""), jars);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    server.type(line);
                }
            } catch (IOException ignored) {
                // No console any more; the server keeps running.
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.main.join();
        System.exit(0);
    }

    /** Queues a console line for the main thread. */
    public void type(String line) {
        consoleLines.add(line);
    }

    /** Every console line so far. */
    public List<String> output() {
        return List.copyOf(output);
    }

    /** The first console line that matches, waiting up to {@code timeoutMs}; null if none came. */
    public String await(Predicate<String> match, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            for (String line : output()) {
                if (match.test(line)) {
                    return line;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** Types {@code stop} and waits for the plugins to be disabled. */
    public void stop() throws InterruptedException {
        type("stop");
        main.join(60_000);
    }

    private void run() {
        try {
            log(Level.INFO, "Starting " + getName() + " version " + getVersion(), null);
            pluginPaths.forEach(this::load);
            plugins.forEach(this::enable);
            log(Level.INFO, "Done! Type join <name> [op], leave <name>, as <name> <command> or stop.", null);
        } finally {
            started.countDown();
        }
        long next = System.nanoTime();
        while (running) {
            tick++;
            runTasks();
            for (String line; running && (line = consoleLines.poll()) != null; ) {
                try {
                    consoleLine(line);
                } catch (RuntimeException e) {
                    log(Level.WARNING, "Couldn't run console line '" + line + "': " + e, null);
                }
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else {
                next = System.nanoTime();
            }
        }
        log(Level.INFO, "Stopping server", null);
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disable(plugins.get(i));
        }
        log(Level.INFO, "Server stopped", null);
        try {
            log.close();
        } catch (IOException ignored) {
            // Nothing left to write to.
        }
    }

    private void load(Path path) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {path.toUri().toURL()}, getClass().getClassLoader());
            PluginDescriptionFile d;
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                d = new PluginDescriptionFile(in);
            }
            log(Level.INFO, "[" + d.getName() + "] Loading " + d.getName() + " v" + d.getVersion(), null);
            JavaPlugin plugin = loader.loadClass(d.getMain()).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
            plugin.init(this, d, folder.resolve("plugins").resolve(d.getName()).toFile(), loader, logger(d.getName()));
            d.getCommands().keySet().forEach(name -> commands.put(name.toLowerCase(Locale.ROOT),
                new Registered(plugin, new Command(name))));
            plugins.add(plugin);
        } catch (Exception | LinkageError e) {
            log(Level.SEVERE, "Could not load '" + path + "'", e);
        }
    }

    private void enable(JavaPlugin plugin) {
        log(Level.INFO, "[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion(), null);
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disable(plugin);
        }
    }

    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        log(Level.INFO, "[" + plugin.getName() + "] Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion(), null);
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        routes.removeIf(route -> route.plugin() == plugin);
    }

    /** A plugin's logger: its records go to the console with the plugin's name in front. */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log(record.getLevel(), "[" + name + "] " + record.getMessage(), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private synchronized void log(Level level, String message, Throwable thrown) {
        String tag = level == Level.SEVERE ? "ERROR" : level == Level.WARNING ? "WARN" : "INFO";
        String line = "[" + LocalTime.now().format(TIME) + " " + tag + "]: " + message;
        if (thrown != null) {
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            line += System.lineSeparator() + trace.toString().stripTrailing();
        }
        System.out.println(line);
        output.add(line);
        try {
            log.write(line + System.lineSeparator());
            log.flush();
        } catch (IOException ignored) {
            // The console still has it.
        }
    }

    private void runTasks() {
        for (Task task; (task = pending.poll()) != null; ) {
            tasks.add(task);
        }
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (!task.plugin.isEnabled()) {
                it.remove();
            } else if (task.next <= tick) {
                try {
                    task.body.run();
                } catch (Throwable t) {
                    log(Level.WARNING, "A task of " + task.plugin.getName() + " generated an exception", t);
                }
                // A period of 0 runs the task once here, whereas Bukkit's scheduler treats a
                // period of 0 as repeating every tick; only negative periods run once there.
                if (task.period <= 0) {
                    it.remove();
                } else {
                    task.next = tick + Math.max(1L, task.period);
                }
            }
        }
    }

    private void consoleLine(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> {
                StandInPlayer player = new StandInPlayer(words[1], words.length > 2 && words[2].equals("op"));
                players.add(player);
                log(Level.INFO, player.name + " joined the game", null);
                fire(new PlayerJoinEvent(player));
            }
            case "leave" -> {
                if (players.removeIf(p -> p.name.equals(words[1]))) {
                    log(Level.INFO, words[1] + " left the game", null);
                }
            }
            case "as" -> {
                StandInPlayer player = players.stream().filter(p -> p.name.equals(words[1])).findFirst().orElse(null);
                if (player == null || words.length < 3) {
                    log(Level.INFO, "No player " + words[1] + " online, or no command", null);
                } else {
                    log(Level.INFO, player.name + " issued server command: /" + words[2], null);
                    if (!dispatchCommand(player, words[2])) {
                        player.sendMessage("Unknown command. Type \"/help\" for help.");
                    }
                }
            }
            default -> {
                if (!dispatchCommand(console, line)) {
                    console.sendMessage("Unknown command. Type \"/help\" for help.");
                }
            }
        }
    }

    private void fire(Object event) {
        for (Route route : routes) {
            if (route.method().getParameterTypes()[0].isInstance(event) && route.plugin().isEnabled()) {
                try {
                    route.method().invoke(route.listener(), event);
                } catch (InvocationTargetException e) {
                    log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + route.plugin().getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + route.plugin().getName(), e);
                }
            }
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        // Only the command names from plugin.yml are looked up here, with no aliases and no
        // permission test, and the boolean onCommand returns is ignored. Bukkit also registers the
        // aliases, tests the command's permission before running it, and sends the usage message
        // when onCommand returns false.
        Registered registered = commands.get(label);
        if (registered != null && registered.plugin().isEnabled()) {
            try {
                String[] args = Arrays.copyOfRange(words, 1, words.length);
                registered.plugin().onCommand(sender, registered.command(), label, args);
            } catch (Throwable t) {
                log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin " + registered.plugin().getName(), t);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
            return true;
        }
        switch (label) {
            case "list" -> sender.sendMessage("There are " + players.size() + " of a max of " + getMaxPlayers()
                + " players online: " + players.stream().map(p -> p.name).collect(Collectors.joining(", ")));
            case "version" -> sender.sendMessage("This server is running " + getName() + " version " + getVersion()
                + " (Implementing API version " + getBukkitVersion() + ")");
            case "stop" -> running = false;
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public CommandSender createCommandSender(Consumer<? super Component> feedback) {
        return new CommandSender() {
            @Override
            public void sendMessage(String message) {
                feedback.accept(Component.text(ChatColor.stripColor(message)));
            }

            @Override
            public boolean hasPermission(String name) {
                return true;
            }
        };
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        runTaskTimer(plugin, task, 0L, -1L);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            // A disabled plugin gets IllegalStateException here, where Bukkit throws
            // IllegalPluginAccessException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        pending.add(new Task(plugin, task, tick + Math.max(1L, delay), period));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods found through getMethods are routed, EventHandler priority and
        // ignoreCancelled are not read, and a disabled plugin is not refused. Bukkit also takes
        // the listener's own non-public handler methods, calls handlers in priority order, and
        // throws when a disabled plugin registers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                routes.add(new Route(plugin, listener, method));
            }
        }
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public String getName() {
        return "StandInBukkit";
    }

    @Override
    public String getVersion() {
        return "standin-1 (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    /** A player who joined from the console; what it is sent is printed as {@code [to name] message}. */
    private final class StandInPlayer implements Player {
        final String name;
        final boolean op;

        StandInPlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        /** The plugin's plugin.yml gives its permission the default op, as Bukkit does an undeclared one. */
        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public void sendMessage(String message) {
            log(Level.INFO, "[to " + name + "] " + ChatColor.stripColor(message), null);
        }
    }
}
