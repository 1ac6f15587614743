/* Stand-in for the Bukkit API type org.bukkit.command.CommandSender: only the members this project calls. */
package org.bukkit.command;

/** Anyone who can run a command and be told its result. */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);
}
