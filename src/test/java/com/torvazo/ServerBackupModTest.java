/*
 * Checks that the first start writes the defaults, with a 60-minute interval and the excludes
 * session.lock and *.tmp, and that an interval edited to 15 in the file is read on the next start.
 */
package com.torvazo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ServerBackupModTest {

    @Test
    void firstStartWritesTheDefaultsAndTheNextStartReadsTheFileBack() throws Exception {
        TestServer.freshWorld();
        TestServer first = TestServer.start();
        Path file = Path.of("config", "aposabackup.json");
        String written = Files.readString(file);
        assertTrue(written.contains("\"intervalMinutes\": 60"), written);
        // Matches the pretty-printed layout, with its indents and one pattern per line.
        assertTrue(written.contains("\"excludePatterns\": [\n      \"session.lock\",\n      \"*.tmp\"\n    ]"), written);
        first.stop();

        Files.writeString(file, written.replace("\"intervalMinutes\": 60", "\"intervalMinutes\": 15"));
        TestServer second = TestServer.start();
        String status = second.run("backup status");
        second.stop();
        assertTrue(status.contains("Interval: §f15 min"), status);
    }
}
