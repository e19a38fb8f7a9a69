/*
 * Runs automatic local backups on one daemon thread as a chain of one-shot tasks. Each run creates
 * a backup, rotates the folder and then schedules the next run one interval later, so runs never
 * overlap and a changed interval applies from the next scheduling. start must be given the server
 * before backups can run. reschedule and setInterval cancel the pending task and begin a fresh
 * countdown.
 */
package com.torvazo.backup;

import com.torvazo.config.ConfigManager;
import com.torvazo.notification.NotificationManager;

import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger("AposaBackup");

    /**
     * Daemon, so this thread never keeps the JVM alive; with a single thread, backups run one at a
     * time.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "AposaBackup-Scheduler");
        t.setDaemon(true);
        return t;
    });

    private final ConfigManager configManager;
    private final BackupEngine backupEngine;
    private final NotificationManager notificationManager;

    /**
     * Volatile because reschedule writes it while runBackup reads it on the scheduler thread.
     */
    private volatile ScheduledFuture<?> scheduledTask;
    private MinecraftServer server;

    public BackupScheduler(ConfigManager configManager, BackupEngine backupEngine,
                           NotificationManager notificationManager) {
        this.configManager = configManager;
        this.backupEngine = backupEngine;
        this.notificationManager = notificationManager;
    }

    public void start(MinecraftServer server) {
        this.server = server;
        scheduleNext();
    }

    public void reschedule() {
        if (scheduledTask != null) {
            // cancel(false) lets a backup that is already running finish; it only stops a pending
            // one.
            scheduledTask.cancel(false);
        }
        scheduleNext();
    }

    public void setInterval(int minutes) {
        configManager.get().local.intervalMinutes = minutes;
        // Saved before rescheduling so the new interval survives a restart. For example, setting
        // 30 puts the next backup 30 minutes after this call.
        configManager.save();
        reschedule();
        LOGGER.info("Backup interval changed to {} minutes", minutes);
    }

    public int getInterval() {
        return configManager.get().local.intervalMinutes;
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    private void scheduleNext() {
        int interval = configManager.get().local.intervalMinutes;
        // A zero or negative interval schedules nothing, which stops automatic backups until a
        // later reschedule with a valid value.
        if (interval <= 0) {
            LOGGER.warn("Invalid backup interval: {}", interval);
            return;
        }

        scheduledTask = executor.schedule(this::runBackup, interval, TimeUnit.MINUTES);

        LOGGER.debug("Next backup scheduled in {} minutes", interval);
    }

    private void runBackup() {
        // The task running now; reschedule cancels it when it replaces it with a new chain.
        ScheduledFuture<?> self = scheduledTask;
        // This return is outside the try, so no next run is scheduled and the chain ends once the
        // server is missing or stopped.
        if (server == null || server.isStopped()) return;

        try {
            backupEngine.createLocalBackup(server, null);

            BackupRotation.rotateLocal(
                    Path.of(configManager.get().local.backupDir),
                    configManager.get().local.recentBackups,
                    configManager.get().local.dailyKeepDays
            );
        } catch (Exception e) {
            LOGGER.error("Scheduled backup failed", e);
            if (server != null) {
                notificationManager.broadcast(server,
                        Component.literal("§c[AposaBackup] Backup failed: " + e.getMessage()));
            }
        } finally {
            // Reschedules after failures too, so one failed backup does not stop later ones. A run
            // that reschedule cancelled leaves the next one to the task that reschedule scheduled.
            if (!self.isCancelled()) scheduleNext();
        }
    }
}
