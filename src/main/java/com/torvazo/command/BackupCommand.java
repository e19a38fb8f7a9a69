/*
 * Registers the admin-only /backup command tree with Brigadier and carries out each subcommand
 * against the local backup directory and R2 cloud storage. Slow work runs on CompletableFuture's
 * common pool and reports back through the command source later, so those commands return 1 before
 * the work finishes. This covers creating, uploading, listing, downloading, deleting and cloud
 * info. Restore takes two steps: restore stages an id in a static set shared by all callers, and
 * confirm consumes it, takes a safety backup, records the pending restore and halts the server.
 * Config subcommands edit the live object from ConfigManager.get() in place and save it, while
 * reload re-reads it. Handlers call get() again at each step, so a config change made
 * mid-operation can be picked up partway through.
 */
package com.torvazo.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.torvazo.backup.BackupEngine;
import com.torvazo.backup.BackupRotation;
import com.torvazo.backup.BackupScheduler;
import com.torvazo.backup.RestoreManager;
import com.torvazo.backup.WorldScanner;
import com.torvazo.cloud.ContentStore;
import com.torvazo.cloud.GarbageCollector;
import com.torvazo.cloud.ManifestManager;
import com.torvazo.cloud.R2Client;
import com.torvazo.compat.C2MECompat;
import com.torvazo.compress.GzipCompressor;
import com.torvazo.config.ConfigManager;
import com.torvazo.notification.NotificationManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

public class BackupCommand {

    /**
     * Holds the id staged by restore until confirm takes it. The set is static and not keyed by
     * command source, so a confirm from one admin acts on the id that any other admin staged last.
     */
    private static final Set<String> PENDING_RESTORE = ConcurrentHashMap.newKeySet();

    /**
     * Builds the whole tree in one call. Each executes lambda pulls its arguments out of the
     * parsed context and hands them, with the shared services, to a handler. Brigadier takes the
     * handler's int as the command result: 1 when the handler accepted the request, 0 when it
     * refused early.
     */
    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            ConfigManager configManager,
            BackupEngine backupEngine,
            BackupScheduler scheduler,
            NotificationManager notificationManager) {

        // The permission check sits on the root literal, so it gates every subcommand below it. A
        // source without the admin permission can neither run nor complete any /backup branch. A
        // bare "list" falls back to the local listing, and "create" without a comment passes an
        // empty string.
        dispatcher.register(Commands.literal("backup")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_ADMIN))

                .then(Commands.literal("create")
                        .then(Commands.argument("comment", StringArgumentType.greedyString())
                                .executes(ctx -> executeCreate(ctx.getSource(), configManager, backupEngine, notificationManager,
                                        StringArgumentType.getString(ctx, "comment")))
                        )
                        .executes(ctx -> executeCreate(ctx.getSource(), configManager, backupEngine, notificationManager, ""))
                )

                .then(Commands.literal("cloud")
                        .executes(ctx -> executeCloudBackup(ctx.getSource(), configManager, notificationManager))
                )

                .then(Commands.literal("list")
                        .then(Commands.literal("local")
                                .executes(ctx -> executeListLocal(ctx.getSource(), configManager))
                        )
                        .then(Commands.literal("cloud")
                                .executes(ctx -> executeListCloud(ctx.getSource(), configManager))
                        )
                        .executes(ctx -> executeListLocal(ctx.getSource(), configManager))
                )

                .then(Commands.literal("restore")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Local suggestions are read from disk right here and handed
                                    // back as an already completed future. The same helper feeds
                                    // restore, delete and info.
                                    return CompletableFuture.completedFuture(
                                            suggestLocalBackups(configManager, builder));
                                })
                                .executes(ctx -> executeRestorePrompt(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                        )
                )

                .then(Commands.literal("confirm")
                        .executes(ctx -> executeRestoreConfirm(ctx.getSource(), configManager, backupEngine, notificationManager))
                )

                .then(Commands.literal("download")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // suggestCloudManifests does an R2 listing before this future
                                    // is built, so completion for download waits on that network
                                    // call. Any failure there just yields no suggestions.
                                    return CompletableFuture.completedFuture(
                                            suggestCloudManifests(configManager, builder));
                                })
                                .executes(ctx -> executeDownload(ctx.getSource(), configManager, notificationManager,
                                        StringArgumentType.getString(ctx, "id")))
                        )
                )

                .then(Commands.literal("delete")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Names come from the local directory even when the literal
                                    // that follows is cloud. The id is a Brigadier word, so only
                                    // letters, digits and _ - . + can be typed unquoted.
                                    return CompletableFuture.completedFuture(
                                            suggestLocalBackups(configManager, builder));
                                })
                                .then(Commands.literal("local")
                                        .executes(ctx -> executeDeleteLocal(ctx.getSource(), configManager,
                                                StringArgumentType.getString(ctx, "id")))
                                )
                                .then(Commands.literal("cloud")
                                        .executes(ctx -> executeDeleteCloud(ctx.getSource(), configManager,
                                                StringArgumentType.getString(ctx, "id")))
                                )
                        )
                )

                .then(Commands.literal("info")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Completion offers only local names, although executeInfo
                                    // also looks up cloud manifests when no local file matches.
                                    return CompletableFuture.completedFuture(
                                            suggestLocalBackups(configManager, builder));
                                })
                                .executes(ctx -> executeInfo(ctx.getSource(), configManager,
                                        StringArgumentType.getString(ctx, "id")))
                        )
                )

                .then(Commands.literal("status")
                        .executes(ctx -> executeStatus(ctx.getSource(), configManager, scheduler))
                )

                .then(Commands.literal("interval")
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1))
                                .executes(ctx -> executeInterval(ctx.getSource(), scheduler,
                                        IntegerArgumentType.getInteger(ctx, "minutes")))
                        )
                )

                .then(Commands.literal("config")
                        .then(Commands.literal("interval")
                                .then(Commands.argument("value", IntegerArgumentType.integer(1))
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "interval",
                                                String.valueOf(IntegerArgumentType.getInteger(ctx, "value"))))
                                )
                        )
                        .then(Commands.literal("recent")
                                .then(Commands.argument("value", IntegerArgumentType.integer(1))
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "recent",
                                                String.valueOf(IntegerArgumentType.getInteger(ctx, "value"))))
                                )
                        )
                        .then(Commands.literal("daily")
                                .then(Commands.argument("value", IntegerArgumentType.integer(1))
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "daily",
                                                String.valueOf(IntegerArgumentType.getInteger(ctx, "value"))))
                                )
                        )
                        .then(Commands.literal("format")
                                .then(Commands.argument("value", StringArgumentType.word())
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "format",
                                                StringArgumentType.getString(ctx, "value")))
                                )
                        )
                        .then(Commands.literal("level")
                                .then(Commands.argument("value", IntegerArgumentType.integer(1, 9))
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "level",
                                                String.valueOf(IntegerArgumentType.getInteger(ctx, "value"))))
                                )
                        )
                        .then(Commands.literal("shutdown")
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "shutdown",
                                                String.valueOf(BoolArgumentType.getBool(ctx, "value"))))
                                )
                        )
                        .then(Commands.literal("cloud")
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "cloud",
                                                String.valueOf(BoolArgumentType.getBool(ctx, "value"))))
                                )
                        )
                        .then(Commands.literal("cloud-max")
                                .then(Commands.argument("value", IntegerArgumentType.integer(1))
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "cloud-max",
                                                String.valueOf(IntegerArgumentType.getInteger(ctx, "value"))))
                                )
                        )
                        .then(Commands.literal("cloud-daily")
                                .then(Commands.argument("value", IntegerArgumentType.integer(1))
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "cloud-daily",
                                                String.valueOf(IntegerArgumentType.getInteger(ctx, "value"))))
                                )
                        )
                        .then(Commands.literal("r2-account")
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "r2-account",
                                                StringArgumentType.getString(ctx, "value")))
                                )
                        )
                        .then(Commands.literal("r2-key")
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "r2-key",
                                                StringArgumentType.getString(ctx, "value")))
                                )
                        )
                        .then(Commands.literal("r2-secret")
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "r2-secret",
                                                StringArgumentType.getString(ctx, "value")))
                                )
                        )
                        .then(Commands.literal("r2-bucket")
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "r2-bucket",
                                                StringArgumentType.getString(ctx, "value")))
                                )
                        )
                        .then(Commands.literal("r2-prefix")
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "r2-prefix",
                                                StringArgumentType.getString(ctx, "value")))
                                )
                        )
                        .then(Commands.literal("r2-endpoint")
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "r2-endpoint",
                                                StringArgumentType.getString(ctx, "value")))
                                )
                        )
                        .then(Commands.literal("notify")
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(ctx -> executeConfigSet(ctx.getSource(), configManager, scheduler, "notify",
                                                String.valueOf(BoolArgumentType.getBool(ctx, "value"))))
                                )
                        )
                        .then(Commands.literal("reload")
                                .executes(ctx -> executeConfigReload(ctx.getSource(), configManager))
                        )
                        .then(Commands.literal("show")
                                .executes(ctx -> executeConfigShow(ctx.getSource(), configManager))
                        )
                )
        );
    }

    /**
     * Returns 1 at once and runs the backup on the common fork-join pool, so completion and errors
     * reach the caller later. The comment string is passed through unchanged, and an empty string
     * when none was typed.
     */
    private static int executeCreate(CommandSourceStack source, ConfigManager configManager,
                                      BackupEngine backupEngine, NotificationManager notificationManager,
                                      String comment) {
        CompletableFuture.runAsync(() -> {
            try {
                backupEngine.createLocalBackup(source.getServer(), comment);
                // Rotation runs only after createLocalBackup returns without throwing. It uses the
                // backup dir, recent count and daily keep days read from config at that moment.
                BackupRotation.rotateLocal(Path.of(configManager.get().local.backupDir),
                        configManager.get().local.recentBackups,
                        configManager.get().local.dailyKeepDays);
            } catch (IOException e) {
                // Only IOException is turned into a message on the source. The failure text
                // carries the exception message as it stands.
                source.sendFailure(Component.literal("§cBackup failed: " + e.getMessage()));
            }
        });
        return 1;
    }

    /**
     * Refuses with 0 when cloud is off. Otherwise it returns 1, and the background task does the
     * rest in order: broadcast the start, save on the server thread, scan, upload region files,
     * rotate remote backups, and broadcast a summary with the manifest name, uploaded bytes and
     * new chunk count.
     */
    private static int executeCloudBackup(CommandSourceStack source, ConfigManager configManager,
                                           NotificationManager notificationManager) {
        if (!configManager.get().cloud.enabled) {
            source.sendFailure(Component.literal("§cCloud backup is not enabled. Use /backup config cloud true"));
            return 0;
        }

        CompletableFuture.runAsync(() -> {
            try {
                notificationManager.broadcast(source.getServer(), Component.literal("§e[AposaBackup] Cloud backup starting..."));

                // Save the world on the server thread and wait for it before scanning files
                java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
                // The save has to run on the server thread, so it is posted there while this
                // worker blocks on the latch. countDown sits in finally, so a save or flush that
                // throws still releases the worker instead of leaving it waiting the full 30
                // seconds.
                source.getServer().execute(() -> {
                    try {
                        source.getServer().saveEverything(false, true, false);
                        C2MECompat.flushChunkIO(source.getServer());
                    } finally {
                        latch.countDown();
                    }
                });
                // If the server thread has not finished the posted task within 30 seconds, the
                // backup stops here. The posted save still runs whenever the server reaches it.
                if (!latch.await(30, java.util.concurrent.TimeUnit.SECONDS)) {
                    source.sendFailure(Component.literal("§cSave timed out."));
                    return;
                }

                Path worldDir = BackupEngine.getWorldDir(source.getServer());
                if (worldDir == null) {
                    source.sendFailure(Component.literal("§cCannot determine world directory"));
                    return;
                }

                // The exclude patterns come from the local section of the config, so cloud backups
                // skip the same files as local ones. Only the subset that getRegionFiles picks
                // from this scan is uploaded.
                List<Path> allFiles = WorldScanner.scanWorld(worldDir, configManager.get().local.excludePatterns);
                List<Path> regionFiles = WorldScanner.getRegionFiles(allFiles);

                // Stops before any R2 connection is opened when no region files are left after
                // filtering.
                if (regionFiles.isEmpty()) {
                    source.sendFailure(Component.literal("§cNo region files found to back up."));
                    return;
                }

                // try-with-resources closes the client after both upload and rotation, including
                // when either one throws into the outer catch.
                try (R2Client r2Client = new R2Client(configManager.get().cloud.r2)) {
                    ContentStore contentStore = new ContentStore(r2Client);
                    ContentStore.UploadResult result = contentStore.differentialUpload(
                            regionFiles, worldDir, false, "");

                    // Remote rotation runs only after a successful upload. It uses the cloud
                    // limits, maxBackups and dailyKeepDays, not the local ones.
                    GarbageCollector.rotate(r2Client, configManager.get().cloud.maxBackups,
                            configManager.get().cloud.dailyKeepDays);

                    notificationManager.broadcast(source.getServer(), Component.literal(
                            "§a[AposaBackup] Cloud backup complete: " + result.manifestName() +
                            " (" + BackupEngine.formatSize(result.uploadedSize()) + " uploaded, " +
                            result.uploadedChunks() + " new chunks)"));
                }
            } catch (Exception e) {
                // Catches Exception, so a failure in the save wait, the scan, the upload or the
                // rotation ends as one failure message. An InterruptedException from the latch
                // lands here too.
                source.sendFailure(Component.literal("§cCloud backup failed: " + e.getMessage()));
            }
        });
        return 1;
    }

    /**
     * Runs synchronously on the thread that called the command. A missing backup directory is
     * reported as a success saying no backups exist, not as an error.
     */
    private static int executeListLocal(CommandSourceStack source, ConfigManager configManager) {
        Path backupDir = Path.of(configManager.get().local.backupDir);
        if (!Files.exists(backupDir)) {
            source.sendSuccess(() -> Component.literal("§eNo local backups found."), false);
            return 1;
        }

        // The filter tests the path string's ending, so only names ending in .zip or .tar.gz are
        // listed. Other files and folders in the directory are skipped.
        try (var stream = Files.newDirectoryStream(backupDir, path ->
                path.toString().endsWith(".zip") || path.toString().endsWith(".tar.gz"))) {
            List<Path> backups = new java.util.ArrayList<>();
            stream.forEach(backups::add);
            // Sorts by file name in reverse lexical order, so "b.zip" lists before "a.zip". No
            // file timestamps are read.
            backups.sort(java.util.Comparator.comparing((Path p) -> p.getFileName().toString()).reversed());

            source.sendSuccess(() -> Component.literal("§6=== Local Backups (" + backups.size() + ") ==="), false);
            // Caps the output at 20 entries. With 25 backups, indices 0 to 19 print, and the tail
            // line then says "... and 5 more".
            for (int i = 0; i < Math.min(backups.size(), 20); i++) {
                Path p = backups.get(i);
                String name = p.getFileName().toString();
                // Files.size can throw here. That skips the remaining entries and sends the
                // failure after the header and earlier lines have already gone out.
                long size = Files.size(p);
                // The daily tag depends only on "_daily" appearing somewhere in the file name.
                String daily = name.contains("_daily") ? " §e[daily]" : "";
                source.sendSuccess(() -> Component.literal("§7  " + name + " §8(" +
                        BackupEngine.formatSize(size) + ")" + daily), false);
            }
            if (backups.size() > 20) {
                source.sendSuccess(() -> Component.literal("§8  ... and " + (backups.size() - 20) + " more"), false);
            }
        } catch (IOException e) {
            source.sendFailure(Component.literal("§cFailed to list backups: " + e.getMessage()));
        }
        return 1;
    }

    /**
     * Returns 0 when cloud is off. Otherwise it lists manifest names in the background and returns
     * 1 at once.
     */
    private static int executeListCloud(CommandSourceStack source, ConfigManager configManager) {
        if (!configManager.get().cloud.enabled) {
            source.sendFailure(Component.literal("§cCloud backup is not enabled."));
            return 0;
        }

        CompletableFuture.runAsync(() -> {
            try (R2Client client = new R2Client(configManager.get().cloud.r2)) {
                List<String> manifests = ManifestManager.listManifests(client);
                source.sendSuccess(() -> Component.literal("§6=== Cloud Backups (" + manifests.size() + ") ==="), false);
                int count = 0;
                // Walks the returned list from its end backward, with count capping output at 20.
                // For 25 names, indices 24 down to 5 print, last one first, followed by "... and 5
                // more".
                for (int i = manifests.size() - 1; i >= 0 && count < 20; i--, count++) {
                    String name = manifests.get(i);
                    String daily = name.contains("_daily") ? " §e[daily]" : "";
                    source.sendSuccess(() -> Component.literal("§7  " + name + daily), false);
                }
                if (manifests.size() > 20) {
                    source.sendSuccess(() -> Component.literal("§8  ... and " + (manifests.size() - 20) + " more"), false);
                }
            } catch (Exception e) {
                source.sendFailure(Component.literal("§cFailed to list cloud backups: " + e.getMessage()));
            }
        });
        return 1;
    }

    /**
     * Only stages the id; nothing checks yet whether such a backup exists. That check happens in
     * executeRestoreConfirm. Always returns 1.
     */
    private static int executeRestorePrompt(CommandSourceStack source, String id) {
        // A new id replaces the one staged before it, so confirm restores the latest.
        PENDING_RESTORE.clear();
        PENDING_RESTORE.add(id);
        source.sendSuccess(() -> Component.literal("§e⚠ About to restore backup: " + id), false);
        source.sendSuccess(() -> Component.literal("§eCurrent world will be backed up before restore."), false);
        source.sendSuccess(() -> Component.literal("§aType /backup confirm to proceed."), false);
        return 1;
    }

    /**
     * Every early exit returns 0. A successful path takes a safety backup, records the pending
     * restore, broadcasts, flushes chunk IO and halts the server, all on the thread running the
     * command.
     */
    private static int executeRestoreConfirm(CommandSourceStack source, ConfigManager configManager,
                                              BackupEngine backupEngine, NotificationManager notificationManager) {
        if (PENDING_RESTORE.isEmpty()) {
            source.sendFailure(Component.literal("§cNo pending restore. Use /backup restore <id> first."));
            return 0;
        }

        // The set holds only the id staged last.
        String id = PENDING_RESTORE.iterator().next();
        // The id is removed before any check below. A failed confirm therefore also clears it, and
        // a second confirm reports that no restore is pending.
        PENDING_RESTORE.remove(id);

        Path backupDir = Path.of(configManager.get().local.backupDir);
        // The id is resolved as a file name directly under the configured backup directory.
        Path backupFile = backupDir.resolve(id);

        if (!Files.exists(backupFile)) {
            source.sendFailure(Component.literal("§cBackup file not found: " + id));
            return 0;
        }

        try {
            // The safety backup runs here, before anything is recorded. If it fails, the method
            // returns before savePendingRestore and before the halt, and the server keeps running.
            backupEngine.createLocalBackup(source.getServer(), "before_restore");
        } catch (IOException e) {
            source.sendFailure(Component.literal("§cPre-restore backup failed: " + e.getMessage()));
            return 0;
        }

        // Passes the absolute archive path, the backup dir and the compression level. This call
        // comes before the halt, so the record is written before the server stops.
        RestoreManager.savePendingRestore(backupFile.toAbsolutePath().toString(),
                configManager.get().local.backupDir,
                configManager.get().local.compressionLevel);

        notificationManager.broadcast(source.getServer(),
                Component.literal("§e[AposaBackup] Restore scheduled. Server will restart to apply."));

        // Chunk IO is flushed through C2MECompat just before the halt, after the pending restore
        // has been recorded.
        C2MECompat.flushChunkIO(source.getServer());
        // halt(false) tells the server to stop without this call waiting for the shutdown to
        // finish. The method then returns 1.
        source.getServer().halt(false);
        return 1;
    }

    /**
     * Returns 0 when cloud is off. Otherwise it rebuilds the world files from cloud chunks in a
     * temp directory, zips them into the local backup directory and broadcasts the result. The
     * command returns 1 before any of this completes.
     */
    private static int executeDownload(CommandSourceStack source, ConfigManager configManager,
                                        NotificationManager notificationManager, String manifestName) {
        if (!configManager.get().cloud.enabled) {
            source.sendFailure(Component.literal("§cCloud backup is not enabled."));
            return 0;
        }

        CompletableFuture.runAsync(() -> {
            try {
                try (R2Client client = new R2Client(configManager.get().cloud.r2)) {
                    // A null manifest means the name was not found. The task ends there, with no
                    // temp directory created.
                    ManifestManager.Manifest manifest = ManifestManager.downloadManifest(client, manifestName);
                    if (manifest == null) {
                        source.sendFailure(Component.literal("§cManifest not found: " + manifestName));
                        return;
                    }

                    notificationManager.broadcast(source.getServer(),
                            Component.literal("§e[AposaBackup] Downloading cloud backup: " + manifestName));

                    // Compressed blobs sit at the top of the temp dir and decompressed files under
                    // world/. The later scan of world/ therefore never picks up .mca.gz files.
                    Path tempDir = Files.createTempDirectory("aposabackup-download-");
                    Path worldDir = tempDir.resolve("world");
                    Files.createDirectories(worldDir);

                    // Both roots are absolute and normalised because resolveWithin compares with
                    // startsWith. The resolved paths are normalised too, so the bases must be in
                    // the same form to match.
                    Path tempRoot = tempDir.toAbsolutePath().normalize();
                    Path worldRoot = worldDir.toAbsolutePath().normalize();

                    for (ManifestManager.FileEntry entry : manifest.files) {
                        // Each entry maps to one object by its hash. For hash h, the key is
                        // "chunks/h.mca.gz" and the local blob is "h.mca.gz" in the temp dir.
                        String chunkKey = "chunks/" + entry.hash + ".mca.gz";
                        // Both the hash and the path come from the manifest, so each goes through
                        // resolveWithin. An entry path such as "../x" throws an IOException, and
                        // the download fails with that message.
                        Path compressed = resolveWithin(tempRoot, entry.hash + ".mca.gz");
                        Path target = resolveWithin(worldRoot, entry.path);
                        client.download(chunkKey, compressed);
                        Files.createDirectories(target.getParent());
                        GzipCompressor.gunzipFile(compressed, target);
                        // Each blob is deleted right after it is decompressed, so one blob at most
                        // sits on disk at a time. Entries sharing a hash are downloaded again.
                        Files.deleteIfExists(compressed);
                    }

                    // "weekly.json" becomes "weekly_cloud.zip". replace strips every ".json" in
                    // the name, and a name without one just gets the suffix.
                    String zipName = manifestName.replace(".json", "") + "_cloud.zip";
                    Path backupDir = Path.of(configManager.get().local.backupDir);
                    Files.createDirectories(backupDir);
                    Path zipPath = backupDir.resolve(zipName);

                    // An empty exclude list puts every restored file into the archive. The archive
                    // is always a ZIP at the configured compression level, whatever local.format
                    // says.
                    List<Path> files = WorldScanner.scanWorld(worldDir, List.of());
                    new com.torvazo.compress.ZipCompressor(configManager.get().local.compressionLevel)
                            .compress(files, worldDir, zipPath);

                    // The temp tree is removed only after the zip is written. The size in the
                    // broadcast is read from the finished zip.
                    deleteRecursive(tempDir);

                    notificationManager.broadcast(source.getServer(),
                            Component.literal("§a[AposaBackup] Download complete: " + zipName +
                                    " (" + BackupEngine.formatSize(Files.size(zipPath)) + ")"));
                }
            } catch (Exception e) {
                source.sendFailure(Component.literal("§cDownload failed: " + e.getMessage()));
            }
        });
        return 1;
    }

    /**
     * Runs synchronously. It returns 0 only when the file is missing; after a delete attempt it
     * returns 1, even when the delete throws and a failure is sent.
     */
    private static int executeDeleteLocal(CommandSourceStack source, ConfigManager configManager, String id) {
        Path backupDir = Path.of(configManager.get().local.backupDir);
        Path file = backupDir.resolve(id);
        if (!Files.exists(file)) {
            source.sendFailure(Component.literal("§cBackup not found: " + id));
            return 0;
        }
        try {
            Files.delete(file);
            source.sendSuccess(() -> Component.literal("§aDeleted local backup: " + id), false);
        } catch (IOException e) {
            source.sendFailure(Component.literal("§cDelete failed: " + e.getMessage()));
        }
        return 1;
    }

    /**
     * Returns 0 when cloud is off. Otherwise the background task deletes the object "manifests/" +
     * id exactly as typed, so id "x.json" removes "manifests/x.json".
     */
    private static int executeDeleteCloud(CommandSourceStack source, ConfigManager configManager, String id) {
        if (!configManager.get().cloud.enabled) {
            source.sendFailure(Component.literal("§cCloud backup is not enabled."));
            return 0;
        }

        CompletableFuture.runAsync(() -> {
            try (R2Client client = new R2Client(configManager.get().cloud.r2)) {
                client.delete("manifests/" + id);
                source.sendSuccess(() -> Component.literal("§aDeleted cloud backup: " + id), false);
                // The success message goes out before rotation, so an error during rotation
                // appears after it as "Delete failed". Rotation uses the same cloud limits as
                // executeCloudBackup.
                GarbageCollector.rotate(client, configManager.get().cloud.maxBackups,
                        configManager.get().cloud.dailyKeepDays);
            } catch (Exception e) {
                source.sendFailure(Component.literal("§cDelete failed: " + e.getMessage()));
            }
        });
        return 1;
    }

    /**
     * Looks for a local file of that name first. Only when none exists and cloud is enabled does
     * it fetch the manifest in the background. Every branch returns 1, including not found.
     */
    private static int executeInfo(CommandSourceStack source, ConfigManager configManager, String id) {
        Path backupDir = Path.of(configManager.get().local.backupDir);
        Path file = backupDir.resolve(id);

        if (Files.exists(file)) {
            try {
                long size = Files.size(file);
                // Daily or regular is judged only from "_daily" in the name; the archive itself is
                // not opened.
                boolean daily = id.contains("_daily");
                source.sendSuccess(() -> Component.literal("§6=== Backup Info ==="), false);
                source.sendSuccess(() -> Component.literal("§7  Name: §f" + id), false);
                source.sendSuccess(() -> Component.literal("§7  Size: §f" + BackupEngine.formatSize(size)), false);
                source.sendSuccess(() -> Component.literal("§7  Type: §f" + (daily ? "Daily Snapshot" : "Regular")), false);
                source.sendSuccess(() -> Component.literal("§7  Location: §fLocal"), false);
            } catch (IOException e) {
                source.sendFailure(Component.literal("§cFailed to read backup info"));
            }
        } else if (configManager.get().cloud.enabled) {
            CompletableFuture.runAsync(() -> {
                try (R2Client client = new R2Client(configManager.get().cloud.r2)) {
                    ManifestManager.Manifest manifest = ManifestManager.downloadManifest(client, id);
                    if (manifest == null) {
                        source.sendFailure(Component.literal("§cBackup not found: " + id));
                        return;
                    }
                    // Cloud details come from manifest fields. "Uploaded" shows
                    // compressedUploadSize, and "Total Size" shows totalSize.
                    source.sendSuccess(() -> Component.literal("§6=== Cloud Backup Info ==="), false);
                    source.sendSuccess(() -> Component.literal("§7  Name: §f" + id), false);
                    source.sendSuccess(() -> Component.literal("§7  Type: §f" + manifest.type), false);
                    source.sendSuccess(() -> Component.literal("§7  Files: §f" + manifest.files.size()), false);
                    source.sendSuccess(() -> Component.literal("§7  Total Size: §f" + BackupEngine.formatSize(manifest.totalSize)), false);
                    source.sendSuccess(() -> Component.literal("§7  Uploaded: §f" + BackupEngine.formatSize(manifest.compressedUploadSize)), false);
                } catch (Exception e) {
                    source.sendFailure(Component.literal("§cFailed to get cloud backup info"));
                }
            });
        } else {
            source.sendFailure(Component.literal("§cBackup not found: " + id));
        }
        return 1;
    }

    /**
     * Keeps one config reference in cfg, so every line reads from the same object. Cloud limits
     * are printed only while cloud is enabled.
     */
    private static int executeStatus(CommandSourceStack source, ConfigManager configManager, BackupScheduler scheduler) {
        com.torvazo.config.BackupConfig cfg = configManager.get();
        source.sendSuccess(() -> Component.literal("§6=== AposaBackup Status ==="), false);
        source.sendSuccess(() -> Component.literal("§7  Interval: §f" + cfg.local.intervalMinutes + " min"), false);
        source.sendSuccess(() -> Component.literal("§7  Local: §f" + (cfg.local.enabled ? "Enabled" : "Disabled")), false);
        source.sendSuccess(() -> Component.literal("§7  Cloud: §f" + (cfg.cloud.enabled ? "Enabled" : "Disabled")), false);
        source.sendSuccess(() -> Component.literal("§7  Local recent: §f" + cfg.local.recentBackups), false);
        source.sendSuccess(() -> Component.literal("§7  Local daily: §f" + cfg.local.dailyKeepDays + " days"), false);
        if (cfg.cloud.enabled) {
            source.sendSuccess(() -> Component.literal("§7  Cloud max: §f" + cfg.cloud.maxBackups), false);
            source.sendSuccess(() -> Component.literal("§7  Cloud daily: §f" + cfg.cloud.dailyKeepDays + " days"), false);
        }
        source.sendSuccess(() -> Component.literal("§7  Format: §f" + cfg.local.format), false);
        source.sendSuccess(() -> Component.literal("§7  Shutdown backup: §f" + cfg.local.shutdownBackup), false);
        return 1;
    }

    /**
     * Changes only the scheduler through setInterval. This method neither edits cfg nor calls
     * save, unlike "config interval", which writes intervalMinutes and saves it.
     */
    private static int executeInterval(CommandSourceStack source, BackupScheduler scheduler, int minutes) {
        scheduler.setInterval(minutes);
        source.sendSuccess(() -> Component.literal("§aBackup interval set to " + minutes + " minutes."), false);
        return 1;
    }

    /**
     * Changes the object returned by get() in place and then saves it. Numbers arrive as strings
     * built from Brigadier integer arguments, so parseInt only sees values in the ranges enforced
     * above: at least 1, and 1 to 9 for level.
     */
    private static int executeConfigSet(CommandSourceStack source, ConfigManager configManager,
                                         BackupScheduler scheduler, String key, String value) {
        com.torvazo.config.BackupConfig cfg = configManager.get();
        switch (key) {
            // The field is set before reschedule is called, so the scheduler sees the new
            // intervalMinutes.
            case "interval" -> { cfg.local.intervalMinutes = Integer.parseInt(value); scheduler.reschedule(); }
            case "recent" -> cfg.local.recentBackups = Integer.parseInt(value);
            case "daily" -> cfg.local.dailyKeepDays = Integer.parseInt(value);
            // The value is stored upper-cased, so "zip" is stored as "ZIP".
            case "format" -> cfg.local.format = value.toUpperCase();
            case "level" -> cfg.local.compressionLevel = Integer.parseInt(value);
            case "shutdown" -> cfg.local.shutdownBackup = Boolean.parseBoolean(value);
            case "cloud" -> cfg.cloud.enabled = Boolean.parseBoolean(value);
            case "cloud-max" -> cfg.cloud.maxBackups = Integer.parseInt(value);
            case "cloud-daily" -> cfg.cloud.dailyKeepDays = Integer.parseInt(value);
            case "r2-account" -> cfg.cloud.r2.accountId = value;
            case "r2-key" -> cfg.cloud.r2.accessKeyId = value;
            case "r2-secret" -> cfg.cloud.r2.secretAccessKey = value;
            case "r2-bucket" -> cfg.cloud.r2.bucketName = value;
            case "r2-prefix" -> cfg.cloud.r2.pathPrefix = value;
            case "r2-endpoint" -> cfg.cloud.r2.customEndpoint = value;
            case "notify" -> cfg.notification.enabled = Boolean.parseBoolean(value);
            // Reached only for a key outside these cases; the tree above passes only listed keys.
            // It returns 0 before save, so nothing is written.
            default -> {
                source.sendFailure(Component.literal("§cUnknown config key: " + key));
                return 0;
            }
        }
        // One save per change, after the switch. A reload afterwards therefore reads this change
        // back.
        configManager.save();
        // Never echo the secret key back in clear text
        String shown = "r2-secret".equals(key) ? mask(value) : value;
        source.sendSuccess(() -> Component.literal("§aConfig updated: " + key + " = " + shown), false);
        return 1;
    }

    /**
     * Replaces the in-memory settings with what load reads back. Changes made through
     * executeConfigSet were already saved.
     */
    private static int executeConfigReload(CommandSourceStack source, ConfigManager configManager) {
        configManager.load();
        source.sendSuccess(() -> Component.literal("§aConfiguration reloaded."), false);
        return 1;
    }

    /**
     * The account id is masked, and neither the access key nor the secret is printed. An empty
     * custom endpoint is shown as "(default)".
     */
    private static int executeConfigShow(CommandSourceStack source, ConfigManager configManager) {
        com.torvazo.config.BackupConfig cfg = configManager.get();
        source.sendSuccess(() -> Component.literal("§6=== AposaBackup Configuration ==="), false);
        source.sendSuccess(() -> Component.literal("§7  local.enabled: §f" + cfg.local.enabled), false);
        source.sendSuccess(() -> Component.literal("§7  local.backupDir: §f" + cfg.local.backupDir), false);
        source.sendSuccess(() -> Component.literal("§7  local.format: §f" + cfg.local.format), false);
        source.sendSuccess(() -> Component.literal("§7  local.compressionLevel: §f" + cfg.local.compressionLevel), false);
        source.sendSuccess(() -> Component.literal("§7  local.intervalMinutes: §f" + cfg.local.intervalMinutes), false);
        source.sendSuccess(() -> Component.literal("§7  local.recentBackups: §f" + cfg.local.recentBackups), false);
        source.sendSuccess(() -> Component.literal("§7  local.dailyKeepDays: §f" + cfg.local.dailyKeepDays), false);
        source.sendSuccess(() -> Component.literal("§7  local.shutdownBackup: §f" + cfg.local.shutdownBackup), false);
        source.sendSuccess(() -> Component.literal("§7  cloud.enabled: §f" + cfg.cloud.enabled), false);
        source.sendSuccess(() -> Component.literal("§7  cloud.maxBackups: §f" + cfg.cloud.maxBackups), false);
        source.sendSuccess(() -> Component.literal("§7  cloud.dailyKeepDays: §f" + cfg.cloud.dailyKeepDays), false);
        source.sendSuccess(() -> Component.literal("§7  cloud.r2.accountId: §f" + mask(cfg.cloud.r2.accountId)), false);
        source.sendSuccess(() -> Component.literal("§7  cloud.r2.bucketName: §f" + cfg.cloud.r2.bucketName), false);
        source.sendSuccess(() -> Component.literal("§7  cloud.r2.pathPrefix: §f" + cfg.cloud.r2.pathPrefix), false);
        source.sendSuccess(() -> Component.literal("§7  cloud.r2.customEndpoint: §f" + (cfg.cloud.r2.customEndpoint.isEmpty() ? "(default)" : cfg.cloud.r2.customEndpoint)), false);
        source.sendSuccess(() -> Component.literal("§7  notification.enabled: §f" + cfg.notification.enabled), false);
        source.sendSuccess(() -> Component.literal("§7  notification.style: §f" + cfg.notification.style), false);
        return 1;
    }

    /**
     * null or "" gives "(not set)". "abcd" gives "****". "abcdefgh" gives "abcd****", which keeps
     * only the first four characters visible.
     */
    private static String mask(String value) {
        if (value == null || value.isEmpty()) return "(not set)";
        if (value.length() <= 4) return "****";
        return value.substring(0, 4) + "****";
    }

    /**
     * Lists only the top level of the backup directory, keeps the same suffixes as
     * executeListLocal and suggests in reverse lexical order. An IOException is swallowed, so
     * completion just offers fewer or no names.
     */
    private static com.mojang.brigadier.suggestion.Suggestions suggestLocalBackups(
            ConfigManager configManager, com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        Path backupDir = Path.of(configManager.get().local.backupDir).toAbsolutePath().normalize();
        if (Files.exists(backupDir)) {
            try (var stream = Files.list(backupDir)) {
                stream.filter(p -> p.toString().endsWith(".zip") || p.toString().endsWith(".tar.gz"))
                        .map(p -> p.getFileName().toString())
                        .sorted(java.util.Comparator.reverseOrder())
                        .forEach(builder::suggest);
            } catch (IOException ignored) {}
        }
        return builder.build();
    }

    /**
     * Disabled cloud returns empty suggestions without touching the network. Otherwise each
     * completion request opens its own R2 client and closes it.
     */
    private static com.mojang.brigadier.suggestion.Suggestions suggestCloudManifests(
            ConfigManager configManager, com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        if (!configManager.get().cloud.enabled) return builder.build();
        try (R2Client r2Client = new R2Client(configManager.get().cloud.r2)) {
            List<String> manifests = ManifestManager.listManifests(r2Client);
            manifests.stream()
                    .sorted(java.util.Comparator.reverseOrder())
                    .forEach(builder::suggest);
        } catch (Exception ignored) {}
        return builder.build();
    }

    /**
     * Resolves, normalises, then requires the result to stay under base without being base itself.
     * With base /t, "region/r.mca" gives /t/region/r.mca, while "../y" gives /t/../y → /y and
     * throws, and "." equals /t and throws.
     */
    private static Path resolveWithin(Path base, String relative) throws IOException {
        Path resolved = base.resolve(relative).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("Invalid path in manifest: " + relative);
        }
        return resolved;
    }

    /**
     * Depth-first: children are deleted before their parent directory. toList reads every entry
     * and closes the listing before recursion deletes them. deleteIfExists makes a path that is
     * already gone a no-op.
     */
    private static void deleteRecursive(Path dir) throws IOException {
        if (Files.isDirectory(dir)) {
            try (var stream = Files.list(dir)) {
                for (Path child : stream.toList()) {
                    deleteRecursive(child);
                }
            }
        }
        Files.deleteIfExists(dir);
    }
}
