/* Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: only the members this project calls. */
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Who runs a command: where its feedback goes and at which permission level (0 to 4). */
public final class CommandSourceStack {
    private final CommandSource source;
    private final int level;

    public CommandSourceStack(CommandSource source, int level) {
        this.source = source;
        this.level = level;
    }

    /** The same level, with feedback going to {@code source}. */
    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, level);
    }

    public boolean hasPermission(int level) {
        return this.level >= level;
    }

    public void sendSystemMessage(Component message) {
        source.sendSystemMessage(message);
    }

    public void sendSuccess(Component message) {
        // Minecraft's sendSuccess takes a Supplier and a broadcast flag and also informs
        // operators; here only the source hears it.
        if (source.acceptsSuccess()) source.sendSystemMessage(message);
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(message);
    }
}
