// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: the world folder, the levels (one
// overworld), the players, the commands, a task queue the server thread drains, and the tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;

import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements CommandSource {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Commands commands;
    private volatile boolean running = true;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /**
     * The command tree; made (posting RegisterCommandsEvent) on first use.
     */
    public synchronized Commands getCommands() {
        if (commands == null) {
            commands = new Commands();
        }
        return commands;
    }

    /**
     * Rebuilds the command tree, as a data reload does.
     */
    public synchronized void reloadCommands() {
        commands = new Commands();
    }

    /**
     * Queues a task for the server thread; refused once the server has stopped.
     */
    public void execute(Runnable task) {
        if (!running) {
            throw new RejectedExecutionException("Server stopped");
        }
        tasks.add(task);
    }

    /**
     * Runs the queued tasks, including ones they queue.
     */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /**
     * One server tick: ServerTickEvent.Pre, queued tasks, every level's tick, ServerTickEvent.Post.
     */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        runAllTasks();
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /**
     * Marks the server stopped; later execute calls are refused.
     */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    @Override
    public void sendSystemMessage(Component message) {
        LogUtils.getLogger().info(message.getString());
    }
}
