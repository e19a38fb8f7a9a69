/*
 * Wires the backup mod into the Fabric server lifecycle. On load it reads the configuration and
 * builds one shared notifier, backup engine and scheduler, which the command handler and the
 * lifecycle callbacks all reuse. A restore queued in the pending-restore file is extracted over
 * the world folder while the server starts. The timed backup chain begins once the server has
 * started. On stop, an optional final backup and rotation run before the scheduler thread is shut
 * down.
 */
package com.torvazo;

import com.torvazo.backup.BackupEngine;
import com.torvazo.backup.BackupRotation;
import com.torvazo.backup.BackupScheduler;
import com.torvazo.backup.RestoreManager;
import com.torvazo.command.BackupCommand;
import com.torvazo.compress.ZipCompressor;
import com.torvazo.config.ConfigManager;
import com.torvazo.notification.NotificationManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerBackupMod implements ModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("AposaBackup");

    private ConfigManager configManager;
    private BackupEngine backupEngine;
    private BackupScheduler backupScheduler;
    private NotificationManager notificationManager;

    @Override
    public void onInitialize() {
        LOGGER.info("AposaBackup initializing...");

        configManager = new ConfigManager();
        // Loading must come first, since the notifier and engine below are built from the objects
        // that get() returns.
        configManager.load();

        notificationManager = new NotificationManager(configManager.get().notification);

        backupEngine = new BackupEngine(configManager.get(), notificationManager);

        backupScheduler = new BackupScheduler(configManager, backupEngine, notificationManager);

        // Register commands early (before server instance exists)
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            BackupCommand.register(
                    dispatcher,
                    configManager,
                    backupEngine,
                    backupScheduler,
                    notificationManager
            );
        });

        // Handle pending restore on server start
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // The file is deleted as it is read, so a restore that then fails is not attempted
            // again on the next start.
            RestoreManager.PendingRestore pending = RestoreManager.loadAndClearPendingRestore();
            if (pending != null) {
                LOGGER.info("Pending restore found: {}", pending.backupFile);
                try {
                    // SERVER_STARTING fires before the levels are loaded, so the archive is
                    // unpacked into the world folder before any region file is opened.
                    Path worldDir = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                            .toAbsolutePath().normalize();
                    Path backupPath = Path.of(pending.backupFile);

                    // A missing archive is only logged, and the server starts with the existing
                    // world.
                    if (Files.exists(backupPath)) {
                        ZipCompressor compressor = new ZipCompressor(pending.compressionLevel);
                        compressor.decompress(backupPath, worldDir);
                        LOGGER.info("Restore complete: {}", pending.backupFile);
                    } else {
                        LOGGER.warn("Backup file not found: {}", pending.backupFile);
                    }
                } catch (Exception e) {
                    LOGGER.error("Restore failed", e);
                }
            }
        });

        // Start scheduler when server starts
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            LOGGER.info("AposaBackup scheduler starting (interval: {} min)",
                    configManager.get().local.intervalMinutes);
            // The scheduler's first backup runs one full interval after start, not immediately.
            backupScheduler.start(server);
        });

        // Handle server shutdown
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (configManager.get().local.shutdownBackup) {
                LOGGER.info("Performing shutdown backup...");
                try {
                    // Runs before the scheduler is shut down, with "shutdown" as the file-name
                    // suffix; a failure here is logged and the shutdown still proceeds.
                    backupEngine.createLocalBackup(server, "shutdown");
                    BackupRotation.rotateLocal(
                            Path.of(configManager.get().local.backupDir),
                            configManager.get().local.recentBackups,
                            configManager.get().local.dailyKeepDays
                    );
                } catch (Exception e) {
                    LOGGER.error("Shutdown backup failed", e);
                }
            }
            // Called whether or not the shutdown backup ran or failed; shutdownNow also attempts
            // to stop a scheduled backup that is still running.
            backupScheduler.shutdown();
        });

        LOGGER.info("AposaBackup loaded successfully");
    }
}
