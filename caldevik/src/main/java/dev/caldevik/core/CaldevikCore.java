package dev.caldevik.core;

import dev.caldevik.fs.FsService;
import dev.caldevik.fs.HttpTransfer;
import dev.caldevik.fs.ServerLoad;
import dev.caldevik.metrics.MetricsRecorder;
import dev.caldevik.shadow.gson.GsonBuilder;
import dev.caldevik.shadow.gson.JsonObject;
import dev.caldevik.shadow.gson.JsonParser;
import dev.caldevik.utils.TpsTracker;
import dev.caldevik.ws.Client;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The platform-neutral Caldevik core. Platform adapters create one, call load() then ready(), and forward real server events/tasks to it. */
public final class CaldevikCore {
    public static final String PERMISSION = "caldevik.admin";
    private static final long HEALTH_SECONDS = 5L;
    private static final String SIGN_UP_URL = "https://chat.service.example";

    private final Platform platform;
    private final Logger log;
    private final ScheduledExecutorService scheduler;
    private final UpdateChecker updates;

    private final TpsTracker tpsTracker = new TpsTracker();
    private ServerLoad.Ticks ticks = ServerLoad.Ticks.NONE;

    private FsService fs;
    /** Records how busy the server is over time. */
    private volatile MetricsRecorder metrics;
    private String instanceId;

    private volatile Client client;
    private volatile String bridgeUrl = CaldevikConfig.DEFAULT_BRIDGE_URL;
    private volatile String token;
    private volatile boolean running;
    private volatile boolean ready;

    public CaldevikCore(Platform platform) {
        this.platform = platform;
        this.log = platform.logger();
        AtomicInteger n = new AtomicInteger();
        // Daemon threads, so a scheduler left running never keeps the JVM alive. They are named
        // caldevik-scheduler-1 and caldevik-scheduler-2.
        this.scheduler = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "caldevik-scheduler-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.updates = new UpdateChecker(this);
    }

    /** Loads everything that can run before the server does; ready() completes it. */
    public void load() {
        running = true;
        // TPS is only known where the host can call back on every tick; otherwise
        // ticks stays NONE (TPS unknown).
        if (platform.everyTick(tpsTracker)) ticks = tpsTracker;
        CaldevikConfig config = readConfig();
        // This is set before updates.start(), so the first check already sees the owner's choice.
        updates.setAutoUpdate(config.autoUpdate);
        initFiles(config.fileAccess);
        initMetrics(config.metrics);
        connect(config);
        // The client is read on every run, so after a reload the new client gets the heartbeat.
        // The first one goes out 5 s after load.
        repeat(() -> {
            Client c = client;
            if (c != null) c.sendHealth();
        }, HEALTH_SECONDS, HEALTH_SECONDS, TimeUnit.SECONDS);
        // Reminds the owner every second while the server has no token.
        repeat(() -> {
            // Only connect() sets token, and only with a real one. So this keeps warning until a
            // load or reload brings a token in.
            if (token == null) log.warning("[Caldevik] This server has no token. Sign up at " + SIGN_UP_URL
                    + " to get one, put it in config.yml as server-token, then run /caldevik reload.");
        }, 1L, 1L, TimeUnit.SECONDS);
        updates.start();
    }

    /** Everything that can start before the host's command handler is ready, then ready(). */
    public void start() {
        load();
        ready();
    }

    /** Called once the platform can safely handle the command surface. */
    public void ready() {
        // The flag is recorded even without a client, so isReady() still reports it to anything
        // created later.
        ready = true;
        Client c = client;
        if (c != null) c.sendReady();
    }

    public boolean isReady() {
        return ready;
    }

    /** Stops background work and closes the owned WebSocket client. */
    public void stop() {
        running = false;
        // shutdownNow interrupts running tasks and cancels the repeating ones, including the
        // heartbeat, the token reminder and metrics sampling.
        scheduler.shutdownNow();
        var m = metrics;
        if (m != null) m.close();
        if (fs != null) fs.shutdown();
        Client c = client;
        // The field is cleared before the shutdown, so the heartbeat and the reconnect command see
        // no client while it closes.
        client = null;
        if (c != null) {
            try {
                c.shutdown();
            } catch (InterruptedException e) {
                log.warning("Interrupted while closing WebSocket client.");
            }
        }
    }

    /** Reads token, bridge URL, and feature flags; a config that can't be read leaves every option at its default. */
    private CaldevikConfig readConfig() {
        addAutoUpdateOption(); // before the read, so the file the owner meets is the one describing every option they have
        try {
            CaldevikConfig config = platform.loadConfig();
            if (config.token != null) log.info("[Caldevik] Loaded token");
            return config;
        } catch (IOException | RuntimeException e) {
            log.severe("[Caldevik] Couldn't read config.yml: " + e.getMessage());
            return CaldevikConfig.empty();
        }
    }

    /** Upgrades a config.yml an earlier version wrote, the one already on disk, with the auto-update option. */
    private void addAutoUpdateOption() {
        try {
            if (CaldevikConfig.addAutoUpdateOption(platform.dataFolder())) {
                log.info("[Caldevik] Added auto-update: true to config.yml. Set it to false to update by hand.");
            }
        } catch (IOException | RuntimeException e) {
            // A config.yml we cannot rewrite is the owner's file to keep, not a
            // reason to take the plugin down with it.
            log.info("[Caldevik] Couldn't add the auto-update option to config.yml: " + e);
        }
    }

    /** Wires file-access under the server root; broken FS must not block game events. */
    private void initFiles(boolean enabled) {
        try {
            Path root = platform.serverRoot();
            // This can be null when the id file can't be read or written. The file service is
            // built anyway.
            instanceId = ensureInstanceId(root);
            fs = new FsService(
                log, new GsonBuilder().disableHtmlEscaping().create(), root, ticks,
                platform.mainThread(), enabled, () -> HttpTransfer.httpBase(bridgeUrl), () -> token);
            if (enabled) {
                fs.sweepLeftovers();
            } else {
                log.info("[Caldevik] File access through the plugin is off (file-access: false).");
            }
        } catch (IOException | RuntimeException e) {
            // Any failure leaves files() returning null, so its callers must allow for that.
            fs = null;
            log.warning("[Caldevik] File access through the plugin is unavailable: " + e.getMessage());
        }
    }

    /** Starts the record of how busy the server is, if it's allowed to keep one. */
    private void initMetrics(boolean enabled) {
        if (!enabled) {
            log.info("[Caldevik] Not recording server metrics (metrics: false).");
            return;
        }
        // This is fixed at startup. A tick source that appears later is never picked up.
        boolean hasTicks = ticks != ServerLoad.Ticks.NONE;
        var recorder = new MetricsRecorder(
            platform.dataFolder(),
            new MetricsRecorder.Source() {
                @Override public Double tps() {
                    return hasTicks ? tpsTracker.getTPS() : null;
                }
                @Override public boolean ticking() {
                    // "Ticking" means a tick arrived within the last second (1,000,000,000 ns).
                    // Subtracting nanoTime values stays correct even if the counter wraps.
                    return hasTicks && (System.nanoTime() - tpsTracker.lastTickNanos()) < 1_000_000_000L;
                }
                @Override public long takeWorstTickNanos() {
                    return hasTicks ? tpsTracker.takeLongestGapForMetricsNanos() : 0L;
                }
                @Override public int players() {
                    return platform.onlinePlayers();
                }
            },
            Clock.systemUTC(),
            log);
        metrics = recorder;
        // One sample a minute.
        repeat(recorder::sample, 60L, 60L, TimeUnit.SECONDS);
    }

    /** The recorder, once it has started; null when metrics are off. */
    public MetricsRecorder metrics() {
        return metrics;
    }

    /** Reads this install's id from .caldevik/instance.json, creating one if there is none. */
    private String ensureInstanceId(Path root) {
        Path file = root.resolve(".caldevik").resolve("instance.json");
        try {
            if (Files.isRegularFile(file)) {
                String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                var obj = JsonParser.parseString(json).getAsJsonObject();
                // A file that parses but has no "id" gets a new id, which overwrites it. A file
                // that doesn't parse is left as it is, and the id is null.
                if (obj.has("id")) return obj.get("id").getAsString();
            }
            String id = UUID.randomUUID().toString();
            Files.createDirectories(file.getParent());
            var obj = new JsonObject();
            obj.addProperty("id", id);
            Files.write(file, obj.toString().getBytes(StandardCharsets.UTF_8));
            return id;
        } catch (IOException | RuntimeException e) {
            log.warning("[Caldevik] Couldn't record this server's id: " + e.getMessage());
            return null;
        }
    }

    /** Opens the bridge WebSocket from config, surfacing failure before reconnect loop hides it. */
    private void connect(CaldevikConfig config) {
        // With no token, bridgeUrl, token and client all keep whatever they held before.
        if (config.token == null) {
            log.severe("[Caldevik] No server-token in config.yml. Add it, then run /caldevik reload.");
            return;
        }
        try {
            // Set before the client so callers already see the current bridge and token.
            bridgeUrl = config.bridgeUrl;
            token = config.token;
            // A malformed bridge-url fails here, after bridgeUrl and token are already updated.
            Client c = new Client(new URI(config.bridgeUrl), config.token, this);
            client = c;
            c.connect();
        } catch (Exception e) {
            log.severe("[Caldevik] Failed to initialize WebSocket client for " + config.bridgeUrl + ": " + e.getMessage());
        }
    }

    /** Subcommand dispatch behind the platform's permission gate. */
    public void handleCommand(Sender sender, String[] args) {
        // Subcommands match case-insensitively. Each one checks the permission itself, and
        // anything else, including no arguments, gets the usage line.
        if (args.length > 0) {
            if (args[0].equalsIgnoreCase("reconnect")) {
                if (!sender.hasPermission(PERMISSION)) {
                    sender.sendMessage("§cYou do not have permission to use this command.");
                    return;
                }
                Client c = client;
                if (c != null) {
                    sender.sendMessage("[Caldevik] Forcing a manual reconnection to the bridge...");
                    c.forceReconnect();
                } else {
                    sender.sendMessage("[Caldevik] Cannot reconnect: The client was never initialized.");
                }
                return;
            }
            if (args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission(PERMISSION)) {
                    sender.sendMessage("§cYou do not have permission to use this command.");
                    return;
                }
                sender.sendMessage("[Caldevik] Reloading config and restarting connection...");
                CaldevikConfig config = readConfig();
                updates.setAutoUpdate(config.autoUpdate);
                // Without a token the reload stops here, and the current client keeps running.
                if (config.token == null) {
                    sender.sendMessage("§c[Caldevik] Failed to load token from config.yml");
                    return;
                }
                Client old = client;
                if (old != null) {
                    try {
                        old.shutdown();
                    } catch (InterruptedException e) {
                        log.warning("Interrupted while shutting down old client during reload.");
                    }
                }
                connect(config);
                sender.sendMessage("§a[Caldevik] Config reloaded and connection restarted.");
                return;
            }
        }
        sender.sendMessage("[Caldevik] Usage: /caldevik <reconnect|reload>");
    }

    /** Prefixes "v" to a descriptor version that starts with a digit. */
    public static String releaseVersion(String descriptorVersion) {
        // "1.2.0" becomes "v1.2.0". "v1.2.0" and "" are returned unchanged.
        return descriptorVersion.isEmpty() || !Character.isDigit(descriptorVersion.charAt(0))
            ? descriptorVersion : "v" + descriptorVersion;
    }

    public Platform platform() {
        return platform;
    }

    public UpdateChecker updates() {
        return updates;
    }

    public FsService files() {
        return fs;
    }

    public String instanceId() {
        return instanceId;
    }

    /** Null without a tick source. */
    public Double tps() {
        return ticks == ServerLoad.Ticks.NONE ? null : ticks.tps();
    }

    public boolean isRunning() {
        return running;
    }

    /** Runs work on the core's background scheduler, not the server's game thread. */
    public void execute(Runnable task) {
        schedule(task, 0L, TimeUnit.MILLISECONDS);
    }

    /** Runs work on the core's background scheduler after a delay. */
    public void schedule(Runnable task, long delay, TimeUnit unit) {
        try {
            // Once stop() has run, the task is dropped silently.
            scheduler.schedule(guarded(task), delay, unit);
        } catch (RejectedExecutionException ignored) {
            // The scheduler has already been shut down.
        }
    }

    /** Runs work on the core's background scheduler repeatedly, with a fixed delay between runs. */
    void repeat(Runnable task, long initialDelay, long period, TimeUnit unit) {
        try {
            // With a fixed delay, each run starts a full period after the previous one ends, so
            // slow runs never pile up.
            scheduler.scheduleWithFixedDelay(guarded(task), initialDelay, period, unit);
        } catch (RejectedExecutionException ignored) {
            // The scheduler has already been shut down.
        }
    }

    /** Heartbeat bodies catch their own throwables: an uncaught one silently cancels repeating tasks. */
    private Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                // Throwable includes Errors. Logging instead of rethrowing keeps a repeating task
                // scheduled.
                log.log(Level.WARNING, "[Caldevik] Background task failed", t);
            }
        };
    }

}
