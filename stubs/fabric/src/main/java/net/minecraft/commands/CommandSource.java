/* Stand-in for Minecraft's net.minecraft.commands.CommandSource: only the members this project calls. */
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever a command's feedback goes to: the console, a player, or a capture. */
public interface CommandSource {
    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();
}
