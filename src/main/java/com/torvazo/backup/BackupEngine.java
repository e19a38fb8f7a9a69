package com.torvazo.backup;

import com.torvazo.compat.C2MECompat;
import com.torvazo.compress.Compressor;
import com.torvazo.compress.ZipCompressor;
import com.torvazo.config.BackupConfig;
import com.torvazo.notification.NotificationManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves the world, compresses it into the backup directory, and broadcasts a message before and
 * after.
 */
public class BackupEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger("AposaBackup");
    private static final DateTimeFormatter FILE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private final BackupConfig config;
    private final NotificationManager notificationManager;

    public BackupEngine(BackupConfig config, NotificationManager notificationManager) {
        this.config = config;
        this.notificationManager = notificationManager;
    }

    /**
     * Save all data and flush C2ME chunk IO.
     * Must be called on the server thread.
     */
    public void saveAndFlush(MinecraftServer server) {
        // saveEverything handles chunk saving, player data, and level data
        // Parameters: suppressLogs=false, flush=true, forced=false
        server.saveEverything(false, true, false);

        // Flush C2ME IO queue so all pending region writes complete
        C2MECompat.flushChunkIO(server);
    }

    /**
     * Create a local backup of the world.
     * If not on the server thread, dispatches there for save/flush and waits,
     * then performs the file operations on the calling thread.
     *
     * @param server    Minecraft server
     * @param comment   optional comment for the backup file name
     * @return BackupEntry describing the created backup
     * @throws IOException if the world directory is unknown or writing the backup fails
     */
    public BackupEntry createLocalBackup(MinecraftServer server, String comment) throws IOException {
        // Resolved before any broadcast, so an unknown world directory fails without announcing a
        // start.
        Path worldDir = getWorldDir(server);
        if (worldDir == null) {
            throw new IOException("Cannot determine world directory");
        }

        // Broadcast start
        notificationManager.broadcast(server,
                net.minecraft.network.chat.Component.literal("§e[AposaBackup] Backup starting..."));

        // Save and flush — must happen on the server thread
        saveAndFlushSync(server);

        // File operations — can run on IO/scheduler thread
        List<Path> files = WorldScanner.scanWorld(worldDir, config.local.excludePatterns);
        // Size of the uncompressed files, kept in the entry beside the archive size.
        long totalSize = WorldScanner.calculateTotalSize(files);

        // Generate filename
        String timestamp = LocalDateTime.now().format(FILE_FMT);
        // Only the exact string "TAR_GZ" selects .tar.gz. Any other value, including a lowercase
        // one, gives .zip.
        String ext = config.local.format.equals("TAR_GZ") ? ".tar.gz" : ".zip";
        // A null or empty comment adds no suffix. "shutdown" gives world_<timestamp>_shutdown.zip.
        String suffix = (comment != null && !comment.isEmpty()) ? "_" + comment : "";
        String filename = "world_" + timestamp + suffix + ext;

        Path backupDir = Path.of(config.local.backupDir);
        // Creates the backup directory on first use and does nothing if it already exists.
        Files.createDirectories(backupDir);
        Path outputPath = backupDir.resolve(filename);

        // Compress
        Compressor compressor = new ZipCompressor(config.local.compressionLevel);
        compressor.compress(files, worldDir, outputPath);

        long compressedSize = Files.size(outputPath);

        // The id is the file name. dailySnapshot is always false here, even if the file is renamed
        // by the next step.
        BackupEntry entry = new BackupEntry(
                filename,
                System.currentTimeMillis(),
                totalSize,
                compressedSize,
                BackupType.LOCAL,
                outputPath,
                false,
                comment
        );

        // Check if it's daily snapshot time
        checkAndMarkDaily(backupDir, timestamp, ext);

        notificationManager.broadcast(server,
                net.minecraft.network.chat.Component.literal(
                        "§a[AposaBackup] Backup complete: " + filename +
                                " (" + formatSize(compressedSize) + ")"));

        return entry;
    }

    /**
     * Execute save+flush on the server thread, blocking the caller until done.
     * This is safe to call from IO threads because saveEverything must be on server thread.
     */
    private void saveAndFlushSync(MinecraftServer server) {
        // Either check counts as the server thread. That path saves inline, because waiting on a
        // task queued to the same thread would block it.
        if (Thread.currentThread().getName().contains("Server thread") ||
                Thread.currentThread() == server.getRunningThread()) {
            saveAndFlush(server);
        } else {
            // Dispatch to server thread and wait
            java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            server.execute(() -> {
                try {
                    saveAndFlush(server);
                } finally {
                    latch.countDown();
                }
            });
            try {
                // On timeout or interrupt the caller does not retry and goes on to scan and
                // compress whatever is on disk.
                if (!latch.await(30, java.util.concurrent.TimeUnit.SECONDS)) {
                    LOGGER.warn("Save+flush timed out after 30s");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the calling thread can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Renames this backup to a daily snapshot if today has none yet, so the first uncommented
     * backup of a date becomes the daily one.
     */
    private void checkAndMarkDaily(Path backupDir, String timestamp, String ext) {
        LocalDateTime now = LocalDateTime.now();
        if (!BackupRotation.dailySnapshotExists(backupDir, now.toLocalDate())) {
            // Mark current backup as daily
            String filename = "world_" + timestamp + ext;
            Path latestPath = backupDir.resolve(filename);
            if (Files.exists(latestPath)) {
                BackupRotation.markDailySnapshot(latestPath);
                LOGGER.info("Marked as daily snapshot: {}", filename);
            }
        }
    }

    /**
     * Returns null instead of throwing. createLocalBackup turns that into an IOException.
     */
    public static Path getWorldDir(MinecraftServer server) {
        try {
            return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                    .toAbsolutePath().normalize();
        } catch (Exception e) {
            LOGGER.error("Failed to get world directory", e);
            return null;
        }
    }

    /**
     * Binary units. 1536 gives "1.5 KB", and 3 * 1024^3 gives "3.00 GB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
