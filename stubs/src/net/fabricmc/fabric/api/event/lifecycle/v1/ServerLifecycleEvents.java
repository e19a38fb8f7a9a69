package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Fabric's server lifecycle events. The stand-in server fires each on its thread.
 */
public final class ServerLifecycleEvents {

    /** Before the worlds are loaded. */
    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(listeners -> server ->
            listeners.forEach(listener -> listener.onServerStarting(server)));

    /** Once the server is ready for players. */
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(listeners -> server ->
            listeners.forEach(listener -> listener.onServerStarted(server)));

    /** When the server begins to stop. */
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(listeners -> server ->
            listeners.forEach(listener -> listener.onServerStopping(server)));

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }
}
