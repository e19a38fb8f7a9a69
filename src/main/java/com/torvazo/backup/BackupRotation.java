/*
 * Prunes the local backup folder and marks daily snapshots, working only from file names. The
 * yyyy-MM-dd_HH-mm-ss timestamp in an archive name gives both its order and its date, and a
 * "_daily" marker sets snapshots apart. markDailySnapshot renames an archive to carry that marker,
 * and dailySnapshotExists looks for one on a given date. rotateLocal keeps the newest ordinary
 * archives plus recent daily ones, and deletes the rest.
 */
package com.torvazo.backup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupRotation {

    private static final Logger LOGGER = LoggerFactory.getLogger("AposaBackup");
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Rotate local backups: keep recentBackups most recent, plus daily snapshots younger than dailyKeepDays.
     */
    public static void rotateLocal(Path backupDir, int recentBackups, int dailyKeepDays) throws IOException {
        if (!Files.exists(backupDir)) return;

        List<Path> backups;
        try (Stream<Path> stream = Files.list(backupDir)) {
            backups = stream
                    .filter(p -> p.toString().endsWith(".zip") || p.toString().endsWith(".tar.gz"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .toList();
        }

        if (backups.isEmpty()) return;

        Set<Path> keep = new HashSet<>();
        LocalDate today = LocalDate.now();

        // Keep the most recent N non-daily backups
        List<Path> nonDaily = backups.stream()
                .filter(p -> !p.getFileName().toString().contains("_daily"))
                .toList();

        // With 7 ordinary archives and recentBackups 5, start is 2 and indices 2 to 6 survive. A
        // limit at or above the count keeps all of them, and zero or a negative value keeps none.
        int start = Math.max(0, nonDaily.size() - recentBackups);
        for (int i = start; i < nonDaily.size(); i++) {
            keep.add(nonDaily.get(i));
        }

        // Keep daily snapshots younger than dailyKeepDays
        for (Path backup : backups) {
            String name = backup.getFileName().toString();
            if (!name.contains("_daily")) continue;

            LocalDate backupDate = extractDate(name);
            if (backupDate != null) {
                // Counts whole calendar days from the date in the name to today.
                long daysOld = ChronoUnit.DAYS.between(backupDate, today);
                // The bound is inclusive: with dailyKeepDays 7, a snapshot from seven days ago is
                // kept and one from eight days ago is deleted. A daily archive whose date cannot
                // be read is never added to keep, so it is deleted.
                if (daysOld <= dailyKeepDays) {
                    keep.add(backup);
                }
            }
        }

        // Delete everything not kept
        for (Path backup : backups) {
            // A failed delete is logged and the loop goes on with the remaining files.
            if (!keep.contains(backup)) {
                try {
                    Files.delete(backup);
                    LOGGER.info("Rotated old backup: {}", backup.getFileName());
                } catch (IOException e) {
                    LOGGER.warn("Failed to delete old backup: {}", backup.getFileName(), e);
                }
            }
        }
    }

    /**
     * Mark a backup file as a daily snapshot (rename with _daily suffix before extension).
     * "world_2026-03-01_20-00-00.zip" -> "world_2026-03-01_20-00-00_daily.zip" (first of the day)
     * "world_2026-03-01_20-00-00_daily.zip" -> stays as-is (already daily)
     */
    public static Path markDailySnapshot(Path backupPath) {
        String name = backupPath.getFileName().toString();
        if (name.contains("_daily")) return backupPath;

        String dailyName;
        if (name.endsWith(".zip")) {
            // replace swaps every ".zip" occurrence in the name. Any name not ending in .zip is
            // handled as .tar.gz.
            dailyName = name.replace(".zip", "_daily.zip");
        } else {
            dailyName = name.replace(".tar.gz", "_daily.tar.gz");
        }

        Path dailyPath = backupPath.resolveSibling(dailyName);
        try {
            // If the target already exists or the move fails, the original path is returned
            // unchanged.
            Files.move(backupPath, dailyPath);
            return dailyPath;
        } catch (IOException e) {
            LOGGER.warn("Failed to mark daily snapshot", e);
            return backupPath;
        }
    }

    /**
     * Check if a daily snapshot exists for the given date.
     */
    public static boolean dailySnapshotExists(Path backupDir, LocalDate date) {
        if (!Files.exists(backupDir)) return false;
        String dateStr = date.format(DATE_FMT);
        try (Stream<Path> stream = Files.list(backupDir)) {
            return stream.anyMatch(p -> {
                String name = p.getFileName().toString();
                // The date only has to appear somewhere in a "_daily" name, not at a fixed
                // position.
                return name.contains("_daily") && name.contains(dateStr);
            });
        } catch (IOException e) {
            // A listing error counts as no snapshot, so the caller goes on to mark the current
            // archive.
            return false;
        }
    }

    public static LocalDate extractDate(String filename) {
        try {
            // Pattern: world_yyyy-MM-dd_HH-mm-ss.ext
            int start = filename.indexOf("2"); // find beginning of year
            if (start < 0 || filename.length() < start + 10) return null;
            return LocalDate.parse(filename.substring(start, start + 10), DATE_FMT);
        } catch (Exception e) {
            // Any parse failure yields null instead of an exception.
            return null;
        }
    }
}
