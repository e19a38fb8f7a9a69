package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's dedicated server: one thread named "Server thread" that runs queued
 * tasks, a world folder with one level, the players online and the command dispatcher. It does not
 * simulate a game; it lets the mod's hooks and commands run as they would on a real server.
 */
public class MinecraftServer {

    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private final Path worldDir;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::runTasks, "Server thread");
    private final List<ServerLevel> levels = List.of(new ServerLevel());
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private volatile boolean stopped;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /**
     * The stand-in keeps no game state in memory, so there is nothing to write.
     */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean forced) {
        LOGGER.info("Saved the game");
        return true;
    }

    public Thread getRunningThread() {
        return thread;
    }

    /**
     * Queues a task to the server thread, or runs it at once when already on it.
     */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id());
    }

    public boolean isStopped() {
        return stopped;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /**
     * For the stand-in host: the dispatcher that console lines run through.
     */
    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * For the stand-in host: starts the server thread, whose first task fires the start events.
     */
    public void start() {
        tasks.add(() -> {
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
            LOGGER.info("Done! Server started");
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        });
        thread.start();
    }

    /**
     * Stops as the real server does: the stop hooks run on the server thread, which then ends.
     */
    public void halt(boolean waitForShutdown) {
        execute(() -> {
            if (stopped) return;
            LOGGER.info("Stopping the server");
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
            stopped = true;
        });
        if (waitForShutdown && Thread.currentThread() != thread) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void runTasks() {
        while (!stopped) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                LOGGER.error("Server task failed", e);
            }
        }
        LOGGER.info("Server stopped");
    }
}
