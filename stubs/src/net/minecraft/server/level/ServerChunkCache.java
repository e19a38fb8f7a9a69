package net.minecraft.server.level;

/**
 * Stand-in for Minecraft's ServerChunkCache.
 */
public class ServerChunkCache {

    public final ChunkMap chunkMap = new ChunkMap();
}
