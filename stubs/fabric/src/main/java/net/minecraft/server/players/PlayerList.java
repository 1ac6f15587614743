/* Stand-in for Minecraft's net.minecraft.server.players.PlayerList: only the members this project calls. */
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

/** The players online and how many may be. */
public final class PlayerList {
    /**
     * Copy-on-write here, while Minecraft's is a plain ArrayList.
     */
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final int maxPlayers;

    public PlayerList(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    /** Live and safe to read from any thread; the server changes it on its thread. */
    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
