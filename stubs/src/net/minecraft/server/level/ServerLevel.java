package net.minecraft.server.level;

/**
 * Stand-in for one loaded dimension of the world.
 */
public class ServerLevel {

    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }
}
