package com.torvazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BackupCommandTest {

    private TestServer t;

    @BeforeEach
    void start() throws Exception {
        TestServer.freshWorld();
        t = TestServer.start();
    }

    @AfterEach
    void stop() {
        t.stop();
    }

    private static List<String> entries(String archive) throws Exception {
        try (ZipFile zip = new ZipFile(Path.of("backups", archive).toFile())) {
            return Collections.list(zip.entries()).stream().map(e -> e.getName()).sorted().toList();
        }
    }

    @Test
    void createMakesACommentedArchiveThenTheDailyOneAndRefusesATypo() throws Exception {
        t.run("backup create first");
        t.await("Backup complete");
        t.player.received.clear();
        t.run("backup create");
        t.await("Backup complete");

        List<String> names = TestServer.backups();
        assertEquals(2, names.size(), names.toString());
        String stamp = "world_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_";
        assertTrue(names.stream().anyMatch(n -> n.matches(stamp + "first\\.zip")), names.toString());
        assertTrue(names.stream().anyMatch(n -> n.matches(stamp + "daily\\.zip")), names.toString());
        for (String name : names) {
            assertEquals(List.of("level.dat", "region/r.0.0.mca", "region/r.0.1.mca"), entries(name));
        }
        assertTrue(t.player.received.get(0).contains("[Player action bar] §e[AposaBackup] Backup starting..."));

        assertTrue(t.run("backup creat").contains("Unknown or incomplete command"));
        assertEquals(2, TestServer.backups().size());
    }
}
