/* Stand-in for the Bukkit/Paper API type org.bukkit.Server: only the members this project calls. */
package org.bukkit;

import java.util.Collection;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {

    String getName();

    String getVersion();

    String getBukkitVersion();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ConsoleCommandSender getConsoleSender();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    /** Runs a command line as the sender; false when no such command exists. Main thread only. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** Paper: a console-like sender whose messages go to {@code feedback}. */
    CommandSender createCommandSender(Consumer<? super Component> feedback);
}
