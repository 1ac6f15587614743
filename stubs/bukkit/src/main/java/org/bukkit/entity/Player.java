/* Stand-in for the Bukkit API type org.bukkit.entity.Player: only the members this project calls. */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** A player online on the server. */
public interface Player extends CommandSender {

    boolean isOp();
}
