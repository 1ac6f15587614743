/* Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only the members this project calls. */
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** A joined player's connection. */
public final class ServerGamePacketListenerImpl {
    /**
     * Takes only the player, unlike Minecraft's constructor, which also needs server and
     * connection.
     */
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
