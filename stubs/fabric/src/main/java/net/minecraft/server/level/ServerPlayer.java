/* Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only the members this project calls. */
package net.minecraft.server.level;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

/** An online player with a permission level; what it is sent is logged as {@code [to <name>] <message>}. */
public final class ServerPlayer implements CommandSource {
    private final String name;
    private final int level;

    public ServerPlayer(String name, int level) {
        this.name = name;
        this.level = level;
    }

    public String getScoreboardName() {
        return name;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, level);
    }

    @Override public void sendSystemMessage(Component message) {
        LoggerFactory.getLogger("Minecraft").info("[to {}] {}", name, message.getString());
    }
}
