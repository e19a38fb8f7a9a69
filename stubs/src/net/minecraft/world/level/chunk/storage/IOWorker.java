package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's region-file writer. Nothing is queued here, so a flush is done at once.
 */
public class IOWorker {

    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    public CompletableFuture<Void> synchronize(boolean flush) {
        LOGGER.info("Chunk IO synchronized (flush={})", flush);
        return CompletableFuture.completedFuture(null);
    }
}
