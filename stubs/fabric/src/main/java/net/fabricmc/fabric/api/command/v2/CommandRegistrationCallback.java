/* Stand-in for Fabric API's net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback: only the members this project calls. */
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/** Fired while the server builds its command tree; the registry access is opaque here. */
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>();

    /**
     * Fabric API types registryAccess as CommandBuildContext.
     */
    void register(CommandDispatcher<CommandSourceStack> dispatcher, Object registryAccess,
                  Commands.CommandSelection environment);
}
