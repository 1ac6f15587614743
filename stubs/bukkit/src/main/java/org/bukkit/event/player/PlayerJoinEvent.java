/* Stand-in for the Bukkit API type org.bukkit.event.player.PlayerJoinEvent: only the members this project calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired when a player joins the server. */
public class PlayerJoinEvent {

    private final Player player;

    public PlayerJoinEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
