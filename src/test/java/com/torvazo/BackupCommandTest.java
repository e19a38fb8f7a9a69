/*
 * Drives the /backup commands as console lines on a server started for each test from a fresh
 * world. It checks the replies, the player's messages, the saved JSON settings and the files left
 * in the backup folders. Each test builds a new world and server in start and halts the server in
 * stop, so no archives or settings carry over between tests. Timed jobs are not finished when the
 * command returns, so the tests wait for them through TestServer's polling.
 */
package com.torvazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.permissions.PermissionSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The local /backup jobs, typed on the console of the stand-in server with the mod.
 */
class BackupCommandTest {

    /**
     * Pending restore request. It exists after a confirm and is gone after the next start, which
     * shows the restore was handed over and then applied.
     */
    private static final Path RESTORE_FILE = Path.of("config", "aposabackup-restore.json");

    private TestServer t;

    @BeforeEach
    void start() throws Exception {
        // freshWorld runs before start, so the server opens the small five-file world with no
        // config, archives or pending restore from an earlier test.
        TestServer.freshWorld();
        t = TestServer.start();
    }

    @AfterEach
    void stop() {
        t.stop();
    }

    /**
     * Entry names come back sorted, so the assertions don't depend on the order in which the
     * compressor wrote them.
     */
    static List<String> entries(Path archive) throws Exception {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            return Collections.list(zip.entries()).stream().map(e -> e.getName()).sorted().toList();
        }
    }

    /**
     * Walks the saved JSON one key per dotted segment: "local.intervalMinutes" reads object local,
     * then key intervalMinutes, and getAsString turns the number 5 into "5". A missing key leaves
     * null, and the next step throws NullPointerException.
     */
    private static String config(String dottedPath) throws Exception {
        JsonElement value = JsonParser.parseString(Files.readString(Path.of("config", "aposabackup.json")));
        for (String key : dottedPath.split("\\.")) {
            value = value.getAsJsonObject().get(key);
        }
        return value.getAsString();
    }

    @Test
    void createMakesACommentedArchiveThenTheDailyOneAndRefusesATypo() throws Exception {
        // The first run's word "first" becomes the archive's tag. The untagged second run gets the
        // daily tag, as the name checks below require.
        t.runAndAwait("backup create first", "Backup complete");
        t.runAndAwait("backup create", "Backup complete");

        List<String> names = TestServer.backups();
        assertEquals(2, names.size(), names.toString());
        // Timestamp part of an archive name before its tag, such as world_2026-01-01_12-30-05_.
        String stamp = "world_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_";
        assertTrue(names.stream().anyMatch(n -> n.matches(stamp + "first\\.zip")), names.toString());
        assertTrue(names.stream().anyMatch(n -> n.matches(stamp + "daily\\.zip")), names.toString());
        for (String name : names) {
            // Both archives hold the same three entries, because the default patterns session.lock
            // and *.tmp keep out world/session.lock and world/a.tmp.
            assertEquals(List.of("level.dat", "region/r.0.0.mca", "region/r.0.1.mca"), entries(Path.of("backups", name)));
        }
        // The first message the player received is the start notice, shown in the default
        // action-bar style.
        assertTrue(t.player.received.get(0).contains("[Player action bar] §e[AposaBackup] Backup starting..."));

        // A misspelled subcommand is a syntax error and must not make a third archive.
        assertTrue(t.run("backup creat").contains("Unknown or incomplete command"));
        assertEquals(2, TestServer.backups().size());
    }

    @Test
    void listShowsTheNewestTwentyWithSizesAndDailyTags() throws Exception {
        assertEquals("§eNo local backups found.", t.run("backup list"));
        // Writes 22 archives for i = 10 to 31, each i bytes long, so the size shown equals the
        // number in the name. Only the newest, 31, carries the daily tag.
        for (int i = 10; i < 32; i++) {
            TestServer.write("backups/world_2026-01-01_00-00-" + i + (i == 31 ? "_daily" : "") + ".zip", "x".repeat(i));
        }
        // A file that is not an archive is left out of the count.
        TestServer.write("backups/notes.txt", "not an archive");
        String list = t.run("backup list local");
        assertEquals(list, t.run("backup list"));
        String[] lines = list.split("\n");
        // One header, the 20 newest archives and one line for the 2 left over make 22 lines.
        assertEquals(22, lines.length, list);
        assertEquals("§6=== Local Backups (22) ===", lines[0]);
        // Newest first, with its size in bytes and a daily marker.
        assertEquals("§7  world_2026-01-01_00-00-31_daily.zip §8(31 B) §e[daily]", lines[1]);
        assertEquals("§7  world_2026-01-01_00-00-30.zip §8(30 B)", lines[2]);
        assertEquals("§8  ... and 2 more", lines[21]);
    }

    @Test
    void infoDescribesALocalArchiveAndRefusesAnUnknownName() throws Exception {
        t.runAndAwait("backup create", "Backup complete");
        String name = TestServer.backups().get(0);
        long size = Files.size(Path.of("backups", name));
        // The untagged create carries the daily tag, and info reports it as Daily Snapshot.
        assertEquals("§6=== Backup Info ===\n§7  Name: §f" + name + "\n§7  Size: §f" + size
                + " B\n§7  Type: §fDaily Snapshot\n§7  Location: §fLocal", t.run("backup info " + name));
        assertEquals("§cBackup not found: nope.zip", t.run("backup info nope.zip"));
    }

    @Test
    void deleteLocalRemovesTheArchiveAndRefusesAnUnknownName() throws Exception {
        t.runAndAwait("backup create gone", "Backup complete");
        String name = TestServer.backups().get(0);
        assertEquals("§aDeleted local backup: " + name, t.run("backup delete " + name + " local"));
        assertEquals(List.of(), TestServer.backups());
        // Deleting the same name a second time reports it as not found.
        assertEquals("§cBackup not found: " + name, t.run("backup delete " + name + " local"));
    }

    @Test
    void statusAndConfigShowTellTheSettingsWithTheAccountMasked() throws Exception {
        // Only the first four characters of the account id are shown, followed by four asterisks:
        // 0123456789abcdef becomes 0123****.
        t.run("backup config r2-account 0123456789abcdef");
        t.run("backup config cloud true");
        String status = t.run("backup status");
        // Apart from the cloud switch, these are the defaults: a 60-minute interval, local backups
        // on and a cloud limit of 30.
        assertTrue(status.contains("Interval: §f60 min\n§7  Local: §fEnabled\n§7  Cloud: §fEnabled"), status);
        assertTrue(status.contains("Cloud max: §f30"), status);
        String show = t.run("backup config show");
        assertTrue(show.contains("cloud.r2.accountId: §f0123****"), show);
        assertFalse(show.contains("0123456789abcdef"), show);
    }

    @Test
    void intervalIsSavedAndZeroIsRefused() throws Exception {
        // Both the interval command and config interval write local.intervalMinutes to the file at
        // once.
        assertEquals("§aBackup interval set to 5 minutes.", t.run("backup interval 5"));
        assertEquals("5", config("local.intervalMinutes"));
        t.run("backup config interval 7");
        assertEquals("7", config("local.intervalMinutes"));
        // Zero fails Brigadier's argument bound of 1 in both forms before the command runs, so the
        // saved value stays 7.
        assertTrue(t.run("backup interval 0").startsWith("Integer must not be less than 1, found 0"));
        assertTrue(t.run("backup config interval 0").startsWith("Integer must not be less than 1, found 0"));
        assertEquals("7", config("local.intervalMinutes"));
    }

    @Test
    void everyConfigKeyIsSavedAndShownAndTheSecretIsEchoedMasked() throws Exception {
        // Each row holds the command tail, the dotted key in the saved JSON and the value expected
        // there. tar_gz is stored in upper case as TAR_GZ.
        String[][] settings = {
            {"recent 3", "local.recentBackups", "3"}, {"daily 2", "local.dailyKeepDays", "2"},
            {"format tar_gz", "local.format", "TAR_GZ"}, {"level 9", "local.compressionLevel", "9"},
            {"shutdown false", "local.shutdownBackup", "false"}, {"cloud true", "cloud.enabled", "true"},
            {"cloud-max 5", "cloud.maxBackups", "5"}, {"cloud-daily 4", "cloud.dailyKeepDays", "4"},
            {"r2-account acct1234", "cloud.r2.accountId", "acct1234"},
            {"r2-key key1", "cloud.r2.accessKeyId", "key1"},
            {"r2-secret s3cret-value", "cloud.r2.secretAccessKey", "s3cret-value"},
            {"r2-bucket bucket1", "cloud.r2.bucketName", "bucket1"},
            {"r2-prefix srv/", "cloud.r2.pathPrefix", "srv/"},
            {"r2-endpoint http://localhost:1", "cloud.r2.customEndpoint", "http://localhost:1"},
            {"notify false", "notification.enabled", "false"},
        };
        for (String[] setting : settings) {
            String reply = t.run("backup config " + setting[0]);
            assertEquals(setting[2], config(setting[1]), setting[0]);
            // No reply, including the one to r2-secret, may echo the secret's text.
            assertFalse(reply.contains("s3cret"), reply);
            String show = t.run("backup config show") + t.run("backup status");
            // The access key and secret rows, whose keys contain "Key", need not be shown. Every
            // other value must appear in config show or status, with the account id masked to
            // acct****.
            assertTrue(setting[1].contains("Key") || show.contains(setting[2].replace("acct1234", "acct****")),
                    setting[0] + "\n" + show);
        }
        // A level above 9 fails the argument bound, and the saved level stays 9.
        assertTrue(t.run("backup config level 10").startsWith("Integer must not be more than 9, found 10"));
        assertEquals("9", config("local.compressionLevel"));

        t.run("backup create");
        // Polls the folder instead of awaiting a message, because the last row turned
        // notifications off. The archive takes the tar_gz format and the daily tag.
        TestServer.awaitTrue(() -> TestServer.backups().size() == 1
                && TestServer.backups().get(0).matches("world_[\\d_-]+_daily\\.tar\\.gz"));
    }

    @Test
    void reloadMakesTheNextBackupAndMessageFollowTheEditedFile() throws Exception {
        // Edits the file by hand: chat notifications, a backup folder named other, and *.dat added
        // to the excludes.
        TestServer.editConfig(c -> {
            c.getAsJsonObject("notification").addProperty("style", "CHAT");
            JsonObject local = c.getAsJsonObject("local");
            local.addProperty("backupDir", "other");
            local.getAsJsonArray("excludePatterns").add("*.dat");
        });
        assertEquals("§aConfiguration reloaded.", t.run("backup config reload"));
        // After the reload, the completion message arrives in chat.
        assertTrue(t.runAndAwait("backup create reloaded", "Backup complete").startsWith("[Player chat]"));
        String archive = TestServer.list("other").get(0);
        // level.dat is now excluded by *.dat, so only the region files remain.
        assertEquals(List.of("region/r.0.0.mca", "region/r.0.1.mca"), entries(Path.of("other", archive)));

        t.player.received.clear();
        t.run("backup config notify false");
        t.run("backup create silent");
        // With notifications off, the second archive in other is the only sign that this run
        // finished. After it appears, the player must have received nothing.
        TestServer.awaitTrue(() -> TestServer.list("other").size() == 2);
        assertEquals(List.of(), t.player.received);
    }

    @Test
    void confirmedRestoreHaltsAndTheNextStartBringsTheArchiveBack() throws Exception {
        t.runAndAwait("backup create base", "Backup complete");
        String base = TestServer.backups().get(0);
        // The second restore request replaces the first, so the confirm acts on the missing
        // nope.zip.
        t.run("backup restore " + base);
        t.run("backup restore nope.zip");
        assertEquals("§cBackup file not found: nope.zip", t.run("backup confirm"));
        // The failed confirm also cleared the pending request.
        assertEquals("§cNo pending restore. Use /backup restore <id> first.", t.run("backup confirm"));

        // Changes the world so the restore has something to undo: one region file is rewritten and
        // level.dat is removed.
        TestServer.write("world/region/r.0.0.mca", "changed");
        Files.delete(Path.of("world/level.dat"));
        t.run("backup restore " + base);
        t.run("backup confirm");
        // Confirming halts the server and leaves the pending-restore file for the next start.
        assertTrue(t.server.isStopped());
        assertTrue(Files.exists(RESTORE_FILE));
        assertTrue(t.player.received.stream().anyMatch(m -> m.contains("Restore scheduled.")));
        List<String> names = TestServer.backups();
        // The current world is archived with a before_restore tag, and the stop adds a shutdown
        // archive because shutdown backups are on by default.
        assertTrue(names.stream().anyMatch(n -> n.endsWith("_before_restore.zip")), names.toString());
        assertTrue(names.stream().anyMatch(n -> n.endsWith("_shutdown.zip")), names.toString());

        // The next start copies the archive back over the world and removes the pending file.
        t = TestServer.start();
        t.run("backup status");
        assertEquals("region zero", Files.readString(Path.of("world/region/r.0.0.mca")));
        assertEquals("level", Files.readString(Path.of("world/level.dat")));
        assertFalse(Files.exists(RESTORE_FILE));
    }

    @Test
    void aPendingRestoreOfAMissingArchiveIsOnlyLogged() throws Exception {
        t.stop();
        // A pending restore that names an archive which does not exist.
        TestServer.write(RESTORE_FILE.toString(), "{\"backupFile\":\"backups/missing.zip\",\"compressionLevel\":6}");
        t = TestServer.start();
        // The server still starts and answers commands. The pending file is removed, and the world
        // stays as it was.
        assertTrue(t.run("backup status").startsWith("§6=== AposaBackup Status ==="));
        assertFalse(Files.exists(RESTORE_FILE));
        assertEquals("level", Files.readString(Path.of("world/level.dat")));
    }

    @Test
    void stopMakesAShutdownArchiveOnlyWhenShutdownIsOn() throws Exception {
        t.stop();
        // A stop with the default settings leaves one archive tagged shutdown.
        assertTrue(TestServer.backups().get(0).endsWith("_shutdown.zip"), TestServer.backups().toString());
        t = TestServer.start();
        // With shutdown turned off, the second stop adds no archive, so the count stays 1.
        t.run("backup config shutdown false");
        t.stop();
        assertEquals(1, TestServer.backups().size());
    }

    @Test
    void notificationsGoWhereTheReloadedStyleSays() throws Exception {
        // Each style is paired with the prefix the player's message must start with. TITLE is
        // expected to arrive as chat.
        String[][] styles = {{"ACTION_BAR", "[Player action bar]"}, {"CHAT", "[Player chat]"}, {"TITLE", "[Player chat]"}};
        for (String[] style : styles) {
            TestServer.editConfig(c -> c.getAsJsonObject("notification").addProperty("style", style[0]));
            t.run("backup config reload");
            // Reloading before each run shows that the style is read again from the edited file
            // every time.
            String message = t.runAndAwait("backup create " + style[0], "Backup complete");
            assertTrue(message.startsWith(style[1]), message);
        }
    }

    @Test
    void tabOffersTheLocalArchiveNames() throws Exception {
        t.runAndAwait("backup create one", "Backup complete");
        t.runAndAwait("backup create two", "Backup complete");
        // Names sort by their timestamp, so reverse order puts the newest first.
        List<String> newestFirst = TestServer.backups().stream().sorted(Collections.reverseOrder()).toList();
        // A level-4 console source that discards its output, used only to ask the dispatcher for
        // completions.
        CommandSourceStack console = new CommandSourceStack(t.server, new PermissionSet(4), line -> { });
        for (String line : List.of("backup restore ", "backup delete ", "backup info ")) {
            // restore, delete and info each offer the same local names, newest first.
            assertEquals(newestFirst, t.server.getDispatcher().getCompletionSuggestions(line, console).getList());
        }
    }

    @Test
    void onlyAnAdminSourceCanRunBackup() throws Exception {
        // At level 0 the backup node is not available, so the dispatcher reports an unknown
        // command. At level 4 it runs.
        assertTrue(t.run("backup status", 0).startsWith("Unknown or incomplete command"));
        assertTrue(t.run("backup status", 4).startsWith("§6=== AposaBackup Status ==="));
    }

    @Test
    void theScheduleBacksUpEachMinuteThenRotatesAndOutlivesAFailure() throws Exception {
        // Two archives exist beforehand: the untagged daily one and one tagged old.
        t.runAndAwait("backup create", "Backup complete");
        t.runAndAwait("backup create old", "Backup complete");
        t.run("backup config recent 1");
        // A plain file named blocker sits where a folder is needed, so any backup into
        // blocker/backups fails.
        TestServer.write("blocker", "a file where the backup folder should be");
        TestServer.editConfig(c -> c.getAsJsonObject("local").addProperty("backupDir", "blocker/backups"));
        t.run("backup config reload");
        // A one-minute schedule makes the next backup start within a minute.
        t.run("backup interval 1");
        t.player.received.clear();
        // Holds the server thread until the run starts, so the next line runs while it waits to save.
        t.server.execute(() -> t.await("Backup starting"));
        // The scheduled run into the blocked folder reports its failure in the action bar, in red.
        assertTrue(t.runAndAwait("backup interval 1", "Backup failed").startsWith("[Player action bar] §c"));

        // Pointing the folder back at backups lets the schedule succeed without a restart.
        TestServer.editConfig(c -> c.getAsJsonObject("local").addProperty("backupDir", "backups"));
        t.run("backup config reload");
        // Waits for an untagged scheduled archive, whose name has only digits, dashes and
        // underscores before .zip.
        TestServer.awaitTrue(() -> TestServer.backups().stream().anyMatch(n -> n.matches("world_[\\d_-]+\\.zip")));
        // With recent set to 1, rotation keeps the daily archive and only the newest untagged one,
        // so old is removed.
        TestServer.awaitTrue(() -> TestServer.backups().size() == 2);
        assertTrue(TestServer.backups().get(0).endsWith("_daily.zip"), TestServer.backups().toString());
        // After two more seconds, exactly one completion message has arrived since the messages
        // were cleared for the failing run.
        Thread.sleep(2000);
        assertEquals(1, t.player.received.stream().filter(m -> m.contains("Backup complete")).count());
    }
}
