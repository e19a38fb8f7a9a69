/*
 * Carries a chosen restore across a server restart through a small JSON file in the config folder.
 * savePendingRestore records the archive path and compression level. loadAndClearPendingRestore,
 * called during server start, reads that request once and deletes the file.
 */
package com.torvazo.backup;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("AposaBackup");
    private static final Gson GSON = new Gson();
    private static final Path RESTORE_FILE = Path.of("config", "aposabackup-restore.json");

    public static void savePendingRestore(String backupFile, String backupDir, int compressionLevel) {
        PendingRestore pending = new PendingRestore();
        pending.backupFile = backupFile;
        pending.backupDir = backupDir;
        pending.compressionLevel = compressionLevel;

        try {
            Files.createDirectories(RESTORE_FILE.getParent());
            // Overwrites any earlier pending request, so only the latest one is carried over.
            Files.writeString(RESTORE_FILE, GSON.toJson(pending));
            LOGGER.info("Pending restore saved: {}", backupFile);
        } catch (IOException e) {
            LOGGER.error("Failed to save pending restore", e);
        }
    }

    public static PendingRestore loadAndClearPendingRestore() {
        // No file means no restore was requested, which is reported as null.
        if (!Files.exists(RESTORE_FILE)) return null;

        try {
            String json = Files.readString(RESTORE_FILE);
            Files.delete(RESTORE_FILE);
            return GSON.fromJson(json, PendingRestore.class);
        } catch (IOException e) {
            LOGGER.error("Failed to read pending restore", e);
            return null;
        }
    }

    /**
     * Public fields and the implicit no-argument constructor let Gson map the JSON fields straight
     * onto this class.
     */
    public static class PendingRestore {
        public String backupFile;
        public String backupDir;
        public int compressionLevel;
    }
}
