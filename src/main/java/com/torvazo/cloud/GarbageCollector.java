package com.torvazo.cloud;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleans up old cloud manifests (hourly + daily rotation) and
 * removes unreferenced chunks from the content store.
 */
public class GarbageCollector {

    private static final Logger LOGGER = LoggerFactory.getLogger("AposaBackup");
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Keeps the newest maxBackups non-daily manifests, which include manual ones, and every daily
     * at most dailyKeepDays old. Deletes all other manifests, then any chunks they alone
     * referenced.
     */
    public static void rotate(R2Client client, int maxBackups, int dailyKeepDays) {
        List<String> manifests = ManifestManager.listManifests(client);
        if (manifests.isEmpty()) return;

        // Separate hourly (non-daily) from daily manifests
        Set<String> keep = new HashSet<>();
        LocalDate today = LocalDate.now();

        // Keep latest hourly
        List<String> hourly = manifests.stream().filter(m -> !m.contains("_daily")).toList();
        // For example, 30 hourly manifests with maxBackups 24 give start 6, keeping indices 6 to
        // 29. If maxBackups is zero or negative, no hourly manifest is kept.
        int start = Math.max(0, hourly.size() - maxBackups);
        for (int i = start; i < hourly.size(); i++) {
            keep.add(hourly.get(i));
        }

        // Keep dailies within cutoff
        for (String m : manifests) {
            if (!m.contains("_daily")) continue;
            LocalDate d = extractDate(m);
            // A daily whose name has no parsable date never enters the keep set, so it is deleted.
            if (d == null) continue;
            long daysOld = ChronoUnit.DAYS.between(d, today);
            // The limit is inclusive: with dailyKeepDays 7, a daily from exactly 7 days ago is
            // kept.
            if (daysOld <= dailyKeepDays) keep.add(m);
        }

        // Delete manifests not in keep set
        List<String> toDelete = manifests.stream().filter(m -> !keep.contains(m)).toList();
        for (String del : toDelete) {
            client.delete("manifests/" + del);
            LOGGER.info("Rotated old cloud manifest: {}", del);
        }

        // Chunks are only scanned when at least one manifest was removed.
        if (!toDelete.isEmpty()) {
            garbageCollect(client, keep);
        }
    }

    /**
     * Scans surviving manifests for referenced chunk hashes,
     * then deletes chunks that no manifest references.
     */
    private static void garbageCollect(R2Client client, Set<String> keptManifests) {
        // Collect all hashes referenced by surviving manifests
        Set<String> referenced = new HashSet<>();
        for (String name : keptManifests) {
            ManifestManager.Manifest m = ManifestManager.downloadManifest(client, name);
            if (m == null) {
                // Without every kept manifest the referenced set is incomplete; skip chunk removal
                return;
            }
            if (m.files != null) {
                for (ManifestManager.FileEntry fe : m.files) {
                    referenced.add(fe.hash);
                }
            }
        }

        // List all chunk objects and remove unreferenced ones
        List<String> allChunks = client.listObjects("chunks/");
        int removed = 0;
        for (String key : allChunks) {
            // Listed keys include the path prefix, so only the part after the last '/' is used.
            // The 7 characters of ".mca.gz" are then stripped to leave the hash. delete() adds the
            // prefix itself, so it is given the key without it.
            String hash = key.substring(key.lastIndexOf('/') + 1);
            if (hash.endsWith(".mca.gz")) hash = hash.substring(0, hash.length() - 7);
            if (!referenced.contains(hash)) {
                client.delete(key.substring(client.getPathPrefix().length()));
                removed++;
            }
        }

        if (removed > 0) {
            LOGGER.info("GC: removed {} unreferenced chunks", removed);
        }
    }

    private static LocalDate extractDate(String filename) {
        try {
            // Names shorter than 10 characters throw here and yield null.
            String datePart = filename.substring(0, 10);
            return LocalDate.parse(datePart, DATE_FMT);
        } catch (Exception e) {
            return null;
        }
    }
}
