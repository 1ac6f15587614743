/*
 * Connects the Fabric server lifecycle to one CaldevikCore per server run. A platform and core are
 * built once the server has started and torn down when it begins stopping. In between, each tick
 * is forwarded to the platform, admins who join get the core's update banner, and /caldevik is
 * passed to the core. The two volatile fields are the only shared state; every callback reads them
 * once into a local and does nothing while they are null.
 */
package dev.caldevik.fabric;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.caldevik.core.CaldevikCore;
import dev.caldevik.core.Sender;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Fabric mod entry point. Wires Fabric's lifecycle to a {@link CaldevikCore},
 * shows the update banner to admins on join and registers {@code /caldevik}.
 */
public final class CaldevikFabricMod implements DedicatedServerModInitializer {

    static final String ID = "connybridge";

    private volatile FabricPlatform platform;
    private volatile CaldevikCore core;

    @Override
    public void onInitializeServer() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            FabricPlatform p = new FabricPlatform(server);
            CaldevikCore started = new CaldevikCore(p);
            // Publishing the platform before start() lets the end-of-tick callback forward ticks
            // while the core is still starting, whereas core is published only after start()
            // returns, so joins and commands never see a half-started core.
            platform = p;
            started.start();
            core = started;
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            CaldevikCore c = core;
            // Cleared before stop() so commands and joins that arrive during shutdown find no core
            // and do nothing.
            core = null;
            platform = null;
            if (c != null) c.stop();
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            FabricPlatform p = platform;
            if (p != null) p.tick();
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            CaldevikCore c = core;
            ServerPlayer player = handler.getPlayer();
            if (c == null || !FabricPlatform.isAdmin(player.createCommandSourceStack())) return;
            for (String line : c.updates().joinBanner()) {
                player.sendSystemMessage(Component.literal(line));
            }
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(Commands.literal("caldevik")
                        .executes(ctx -> caldevik(ctx.getSource(), ""))
                        .then(Commands.argument("args", StringArgumentType.greedyString())
                                .executes(ctx -> caldevik(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "args"))))));
    }

    /**
     * Returns 0 when no core is running and 1 otherwise; arguments are trimmed and split on runs
     * of whitespace, so "  check  all " becomes ["check", "all"] and blank input becomes an empty
     * array rather than [""].
     */
    private int caldevik(CommandSourceStack source, String args) {
        CaldevikCore c = core;
        if (c == null) return 0;
        c.handleCommand(new Sender() {
            @Override public void sendMessage(String message) {
                source.sendSystemMessage(Component.literal(message));
            }

            // Every permission name maps to the same admin-level check.
            @Override public boolean hasPermission(String permission) {
                return FabricPlatform.isAdmin(source);
            }
        }, args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+"));
        return 1;
    }
}
