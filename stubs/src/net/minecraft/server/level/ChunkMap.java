package net.minecraft.server.level;

import net.minecraft.world.level.chunk.storage.IOWorker;

/**
 * Stand-in for Minecraft's ChunkMap: it only holds the private region-file writer.
 */
public class ChunkMap {

    private final IOWorker worker = new IOWorker();
}
