/*
 * Bukkit entry point: onEnable wraps this plugin in a BukkitPlatform, starts a CaldevikCore on it
 * and registers itself for join events, and onDisable stops the core. Joining admins receive the
 * core's update banner, and /caldevik is forwarded to the core through a Sender adapter.
 */
package dev.caldevik.bukkit;

import dev.caldevik.core.CaldevikCore;
import dev.caldevik.core.Sender;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class CaldevikBukkitPlugin extends JavaPlugin implements Listener {

    private CaldevikCore core;

    @Override
    public void onEnable() {
        core = new CaldevikCore(new BukkitPlatform(this));
        core.start();
        // Registered only after core is assigned, because onPlayerJoin dereferences it.
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        // core stays null if onEnable threw before assigning it.
        if (core != null) {
            core.stop();
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!BukkitPlatform.isAdmin(player)) {
            return;
        }

        for (String line : core.updates().joinBanner()) {
            player.sendMessage(line);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // False for other names leaves them to Bukkit; true below marks the command handled
        // whatever the core did.
        if (!command.getName().equalsIgnoreCase("caldevik")) {
            return false;
        }

        core.handleCommand(new Sender() {
            @Override
            public boolean hasPermission(String permission) {
                return sender.hasPermission(permission);
            }

            @Override
            public void sendMessage(String message) {
                sender.sendMessage(message);
            }
        }, args);

        return true;
    }
}
