/* Stand-in for Minecraft's net.minecraft.commands.CommandSource: only the members this project calls. */
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever a command's feedback goes to: the console, a player, or a capture. */
public interface CommandSource {
    void sendSystemMessage(Component message);

    /** The console and players take every kind of feedback. */
    default boolean acceptsSuccess() {
        // Minecraft's CommandSource leaves these three abstract for each source.
        return true;
    }

    default boolean acceptsFailure() {
        return true;
    }

    default boolean shouldInformAdmins() {
        return true;
    }
}
