/*
 * Adapts a Bukkit server to the core's Platform interface. Metadata, logger, data folder and
 * config come from the owning JavaPlugin, while player counts, plugin listings and environment
 * strings come from the static Bukkit API. Command dispatch, admin messages and the tick callback
 * go through the Bukkit scheduler so they run on the main thread. Command output is captured
 * through Paper's createCommandSender factory when it exists, or else through a proxy of the
 * console sender.
 */
package dev.caldevik.bukkit;

import dev.caldevik.core.CaldevikConfig;
import dev.caldevik.core.CaldevikCore;
import dev.caldevik.core.Platform;
import dev.caldevik.core.ServerEnvironment;
import dev.caldevik.fs.ServerLoad;
import dev.caldevik.models.Plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

final class BukkitPlatform implements Platform {

    /** The Paper captured-console factory, if present — looked up once. */
    private static final Method CREATE_COMMAND_SENDER = createCommandSender();

    private final JavaPlugin plugin;
    private final ServerLoad.MainThread mainThread;

    BukkitPlatform(JavaPlugin plugin) {
        this.plugin = plugin;
        // Captured during construction, so it reflects the thread that builds the platform, which
        // is onEnable's thread in CaldevikBukkitPlugin.
        this.mainThread = ServerLoad.MainThread.current();
    }

    @Override
    public String id() {
        return "bukkit";
    }

    @Override
    public String pluginVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public Logger logger() {
        return plugin.getLogger();
    }

    @Override
    public Path dataFolder() {
        return plugin.getDataFolder().toPath();
    }

    @Override
    public CaldevikConfig loadConfig() {
        // Writes the bundled config only if none exists yet, then rereads the file from disk so
        // edits made since startup are picked up.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        return read(plugin.getConfig());
    }

    static CaldevikConfig read(FileConfiguration config) {
        // The explicit null default makes absent keys come back as null, leaving fallbacks to
        // CaldevikConfig.
        return CaldevikConfig.from(key -> config.get(key, null));
    }

    @Override
    public boolean everyTick(Runnable tick) {
        // Zero delay and a one-tick period run tick on the main thread every server tick; true
        // reports that the callback was scheduled.
        plugin.getServer().getScheduler().runTaskTimer(plugin, tick, 0L, 1L);
        return true;
    }

    @Override
    public ServerLoad.MainThread mainThread() {
        return mainThread;
    }

    @Override
    public CompletableFuture<?> runCommand(String command, Consumer<String> output) {
        // Completes after the scheduled task has dispatched the command, or exceptionally with
        // whatever the dispatch threw.
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Set by any captured line, so the fallback message below is sent only when the command
        // produced no output.
        AtomicBoolean said = new AtomicBoolean();
        Consumer<String> heard = line -> {
            said.set(true);
            output.accept(line);
        };

        // Bukkit commands must be dispatched on the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                boolean found = Bukkit.dispatchCommand(CREATE_COMMAND_SENDER != null
                    ? PaperCommands.capturing(CREATE_COMMAND_SENDER, heard)
                    : consoleStandIn(heard), command);

                // Example: an unregistered name makes dispatchCommand return false; with nothing
                // captured the caller gets an unknown-command line, but if the sender already
                // received a reply (found false, said true) no second message is added.
                if (!found && !said.get()) {
                    output.accept("Unknown command. Type \"/help\" for help.");
                }

                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });

        return done;
    }

    /**
     * Legacy Bukkit (no Adventure): a {@link ConsoleCommandSender} proxy. The real console routes
     * to the log, so only {@code sendMessage} is intercepted to capture the reply.
     */
    private static ConsoleCommandSender consoleStandIn(Consumer<String> output) {
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        // Only ConsoleCommandSender is implemented; any call not handled below is forwarded to the
        // real console.
        return (ConsoleCommandSender) Proxy.newProxyInstance(
            ConsoleCommandSender.class.getClassLoader(),
            new Class[] {ConsoleCommandSender.class},
            (proxy, method, args) -> {
                // args is null for no-argument calls, and the length check limits interception to
                // single-argument sendMessage overloads; colour codes are stripped so output gets
                // plain text.
                if (method.getName().equals("sendMessage") && args != null && args.length == 1) {
                    if (args[0] instanceof String s) {
                        output.accept(ChatColor.stripColor(s));
                        return null;
                    }
                    if (args[0] instanceof String[] lines) {
                        for (String line : lines) {
                            output.accept(ChatColor.stripColor(line));
                        }
                        return null;
                    }
                }
                try {
                    return method.invoke(console, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the real console's own exception instead of the reflective wrapper.
                    throw e.getCause();
                }
            });
    }

    private static Method createCommandSender() {
        try {
            return Server.class.getMethod("createCommandSender", Consumer.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Override
    public int onlinePlayers() {
        return Bukkit.getOnlinePlayers().size();
    }

    @Override
    public int maxPlayers() {
        return Bukkit.getMaxPlayers();
    }

    @Override
    public List<Plugin> plugins(boolean details) {
        List<Plugin> plugins = new ArrayList<>();

        for (org.bukkit.plugin.Plugin p : Bukkit.getPluginManager().getPlugins()) {
            PluginDescriptionFile d = p.getDescription();

            // Summary mode keeps name, version and enabled state, passing null for the eight
            // detail fields and skipping the reflective api-version lookup.
            plugins.add(details
                ? new Plugin(p.getName(), d.getVersion(), p.isEnabled(),
                d.getDescription(), d.getAuthors(), d.getWebsite(), d.getMain(),
                apiVersionOf(d), d.getDepend(), d.getSoftDepend(), d.getLoadBefore())
                : new Plugin(p.getName(), d.getVersion(), p.isEnabled(),
                null, null, null, null, null, null, null, null));
        }

        return plugins;
    }

    /** {@code getAPIVersion()} — read reflectively so servers without it still work. */
    private static String apiVersionOf(PluginDescriptionFile d) {
        try {
            // Without getAPIVersion, getMethod throws NoSuchMethodException, caught below, so the
            // field is null rather than failing the listing.
            Object v = PluginDescriptionFile.class.getMethod("getAPIVersion").invoke(d);
            return v == null ? null : v.toString();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @Override
    public ServerEnvironment environment() {
        return new ServerEnvironment(Bukkit.getName(), Bukkit.getVersion(), Bukkit.getBukkitVersion());
    }

    @Override
    public void messageAdmins(List<String> lines) {
        // Bukkit rejects tasks scheduled for a disabled plugin, so messages requested after
        // shutdown are dropped here.
        if (!plugin.isEnabled()) {
            return;
        }

        // The online list is read when the task runs on the main thread, not when messageAdmins is
        // called.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (isAdmin(player)) {
                    for (String line : lines) {
                        player.sendMessage(line);
                    }
                }
            }
        });
    }

    static boolean isAdmin(Player player) {
        // Operators always qualify; others need the core's permission node. Also used by the join
        // handler.
        return player.isOp() || player.hasPermission(CaldevikCore.PERMISSION);
    }
}
