/* Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only the members this project calls. */
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The server: its command tree, its players, and the tasks queued for its thread. The console is its source. */
public abstract class MinecraftServer implements CommandSource {
    protected static final Logger LOG = LoggerFactory.getLogger("Minecraft");

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Commands commands = new Commands();
    /**
     * Max players is fixed at 20 here; a dedicated server reads max-players from
     * server.properties.
     */
    private final PlayerList playerList = new PlayerList(20);

    /** Queues a task for the server thread, from any thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; the server thread calls this every tick. */
    protected void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.error("Task failed", e);
            }
        }
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console, at the top permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, 4);
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public abstract String getServerVersion();

    @Override public void sendSystemMessage(Component message) {
        LOG.info(message.getString());
    }
}
