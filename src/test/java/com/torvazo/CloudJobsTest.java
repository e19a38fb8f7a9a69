/*
 * Drives the cloud /backup jobs against an S3Proxy server that uses an in-memory jclouds store,
 * and checks the bucket directly through that store. Each test gets a fresh world, an emptied
 * bucket, and a server pointed at the proxy's port with matching credentials and cloud turned on.
 * Objects live under my-server/ as content-named chunks, manifests and a last-hashes.json record.
 * Cloud replies arrive after the command returns, so the helpers wait for a message or a count of
 * console lines.
 */
package com.torvazo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.permissions.PermissionSet;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The cloud /backup jobs against S3Proxy, in this process on a free loopback port, standing in
 * for Cloudflare R2.
 */
class CloudJobsTest {

    /**
     * The setup never sets r2-bucket, so this must be the name the mod uses by default.
     */
    private static final String BUCKET = "mc-server-backups";
    private static BlobStore store;
    private static S3Proxy r2;

    private TestServer t;

    @BeforeAll
    static void startR2() throws Exception {
        // The transient provider keeps blobs in memory, and all tests share this one store.
        store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
        // Port 0 lets the system pick a free port, which getPort reads later. The identity and
        // credential are the values the setup passes as r2-key and r2-secret.
        r2 = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "test-identity", "test-credential").build();
        r2.start();
        // Waits until the proxy reports STARTED before any test connects.
        TestServer.awaitTrue(() -> r2.getState().equals("STARTED"));
    }

    @AfterAll
    static void stopR2() throws Exception {
        r2.stop();
    }

    @BeforeEach
    void start() throws Exception {
        TestServer.freshWorld();
        // Deleting and recreating the bucket drops every object an earlier test uploaded.
        store.deleteContainer(BUCKET);
        store.createContainerInLocation(null, BUCKET);
        t = TestServer.start();
        for (String setting : List.of("r2-endpoint http://127.0.0.1:" + r2.getPort(), "r2-key test-identity",
                "r2-secret test-credential", "cloud true")) {
            t.run("backup config " + setting);
        }
    }

    @AfterEach
    void stop() {
        t.stop();
    }

    /**
     * Object names under my-server/ followed by the given prefix, sorted.
     */
    private static List<String> keys(String prefix) {
        return store.list(BUCKET, ListContainerOptions.Builder.prefix("my-server/" + prefix).recursive()).stream()
                .map(StorageMetadata::getName).sorted().toList();
    }

    /**
     * Runs /backup cloud and returns the manifest's name. Manifests are named to the second, so
     * each run starts in a second of its own.
     */
    private String cloudBackup(String expected) throws Exception {
        Thread.sleep(1000);
        String message = t.runAndAwait("backup cloud", "Cloud backup complete: ");
        assertTrue(message.endsWith(expected), message);
        // Pulls out the word after "complete: ", so "Cloud backup complete: X.json (...)" gives
        // X.json.
        return message.replaceAll(".*complete: (\\S+) .*", "$1");
    }

    private List<String> runAndAwaitLines(String line, int count) throws Exception {
        // Clears the console first so the count covers only this command's lines. The lines are
        // copied once at least that many have arrived.
        t.console.clear();
        t.run(line);
        TestServer.awaitTrue(() -> t.console.size() >= count);
        return List.copyOf(t.console);
    }

    @Test
    void cloudUploadsOnlyRegionFilesThatChanged() throws Exception {
        // The first run uploads both region files as chunks named by 64 hex digits plus .mca.gz.
        // level.dat is not a region file, so it is not uploaded.
        String manifest = cloudBackup("2 new chunks)");
        assertEquals(2, keys("chunks/").size());
        assertTrue(keys("chunks/").stream().allMatch(k -> k.matches("my-server/chunks/[0-9a-f]{64}\\.mca\\.gz")));
        assertEquals(List.of("my-server/last-hashes.json"), keys("last-hashes"));
        assertEquals(List.of("my-server/manifests/" + manifest), keys("manifests/"));

        // Nothing changed, so the second run uploads no chunk.
        cloudBackup("(0 B uploaded, 0 new chunks)");
        TestServer.write("world/region/r.0.0.mca", "region zero, changed");
        cloudBackup("1 new chunks)");
        // Only the rewritten region file adds a chunk: 2 + 1 = 3.
        assertEquals(3, keys("chunks/").size());

        TestServer.delete(Path.of("world/region"));
        assertEquals("§cNo region files found to back up.", t.runAndAwait("backup cloud", "No region"));
        t.run("backup config cloud false");
        assertEquals("§cCloud backup is not enabled. Use /backup config cloud true", t.run("backup cloud"));
    }

    @Test
    void listCloudShowsTheManifestsNewestFirst() throws Exception {
        String first = cloudBackup("chunks)");
        String second = cloudBackup("chunks)");
        // The listing shows the newer manifest above the older one.
        assertEquals(List.of("§6=== Cloud Backups (2) ===", "§7  " + second, "§7  " + first),
                runAndAwaitLines("backup list cloud", 3));
    }

    @Test
    void infoReadsTheCloudManifest() throws Exception {
        String manifest = cloudBackup("chunks)");
        List<String> info = runAndAwaitLines("backup info " + manifest, 6);
        // Only region files count, so Files is 2, and the total is 11 bytes of "region zero" plus
        // 10 of "region one", or 21 B.
        assertEquals(List.of("§6=== Cloud Backup Info ===", "§7  Name: §f" + manifest, "§7  Type: §fhourly",
                "§7  Files: §f2", "§7  Total Size: §f21 B"), info.subList(0, 5));
        assertEquals("§cBackup not found: nope.json", t.runAndAwait("backup info nope.json", "not found"));
    }

    @Test
    void downloadRebuildsTheWorldFilesFromTheirChunks() throws Exception {
        String manifest = cloudBackup("chunks)");
        CommandSourceStack console = new CommandSourceStack(t.server, new PermissionSet(4), line -> { });
        assertEquals(List.of(manifest),
                t.server.getDispatcher().getCompletionSuggestions("backup download ", console).getList());

        t.runAndAwait("backup download " + manifest, "Download complete");
        // The archive is named after the manifest, with .json replaced by _cloud.zip.
        Path zip = Path.of("backups", manifest.replace(".json", "_cloud.zip"));
        try (ZipFile archive = new ZipFile(zip.toFile())) {
            assertEquals(2, archive.size());
            for (String file : List.of("region/r.0.0.mca", "region/r.0.1.mca")) {
                // Each rebuilt entry must match its world file byte for byte.
                assertArrayEquals(Files.readAllBytes(Path.of("world", file)),
                        archive.getInputStream(archive.getEntry(file)).readAllBytes());
            }
        }
        assertEquals("§cManifest not found: nope.json", t.runAndAwait("backup download nope.json", "not found"));
    }

    @Test
    void deleteCloudRemovesTheManifest() throws Exception {
        String manifest = cloudBackup("chunks)");
        assertEquals("§aDeleted cloud backup: " + manifest,
                t.runAndAwait("backup delete " + manifest + " cloud", "Deleted"));
        assertEquals(List.of(), keys("manifests/"));
    }

    @Test
    void rotationDropsTheOldestManifestAndTheChunksOnlyItReferenced() throws Exception {
        // Keeps at most two manifests.
        t.run("backup config cloud-max 2");
        String oldest = cloudBackup("2 new chunks)");
        List<String> firstChunks = keys("chunks/");
        TestServer.write("world/region/r.0.0.mca", "second");
        String second = cloudBackup("1 new chunks)");
        TestServer.write("world/region/r.0.0.mca", "third");
        // Three runs: the first uploads a chunk for each region file, then r.0.0.mca changes twice
        // and adds one chunk each time.
        String third = cloudBackup("1 new chunks)");

        assertEquals(List.of("my-server/manifests/" + second, "my-server/manifests/" + third), keys("manifests/"));
        // Dropping the oldest manifest removes the r.0.0.mca chunk that only it used, while the
        // unchanged r.0.1.mca chunk stays. That leaves 3 chunks, one of them from the first run.
        List<String> chunks = keys("chunks/");
        assertEquals(3, chunks.size(), chunks.toString());
        assertEquals(1, firstChunks.stream().filter(chunks::contains).count(), oldest);
    }
}
