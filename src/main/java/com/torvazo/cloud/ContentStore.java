/*
 * Uploads a set of world files as a content-addressed backup: each file is read whole, hashed with
 * SHA-256 and recorded as a manifest entry under its path relative to the world folder. Its
 * gzipped bytes are uploaded under chunks/<hash>.mca.gz only when no object with that key exists
 * yet, so identical content across paths or runs is stored once. After all chunks are in place,
 * the manifest and the path-to-hash map are written through ManifestManager.
 */
package com.torvazo.cloud;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the chunk-based content store in S3/R2.
 * Files are hashed (SHA-256) and stored under chunks/<hash>.mca.gz.
 * A manifest records the timestamp, type, and list of file entries.
 */
public class ContentStore {

    private static final Logger LOGGER = LoggerFactory.getLogger("AposaBackup");
    /**
     * Fields run from year down to second, so plain string sorting of manifest names is
     * chronological; the rotation code also parses the first ten characters as the date.
     */
    private static final DateTimeFormatter FILE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private final R2Client client;

    public ContentStore(R2Client client) {
        this.client = client;
    }

    /**
     * Diff-uploads world files to the cloud.
     * Chunks already present in the store are skipped (deduplication).
     */
    public UploadResult differentialUpload(List<Path> worldFiles, Path worldDir,
                                            boolean isDaily, String description) throws IOException {
        ManifestManager.downloadLastHashes(client);
        // Maps each relative path to its hash; it replaces the stored last-hashes.json at the end
        // of the run.
        Map<String, String> newHashes = new HashMap<>();
        List<ManifestManager.FileEntry> fileEntries = new ArrayList<>();
        long totalOriginal = 0;
        long totalCompressed = 0;
        int uploaded = 0;

        Path tempDir = Files.createTempDirectory("aposabackup-upload-");

        for (Path file : worldFiles) {
            // Separators are normalised so manifests match across platforms, e.g. region\r.0.0.mca
            // becomes region/r.0.0.mca.
            String relPath = worldDir.relativize(file).toString().replace('\\', '/');
            // The whole file is held in memory; hashing and compression both work on this array.
            byte[] data = Files.readAllBytes(file);
            String hash = computeHash(data);
            newHashes.put(relPath, hash);
            // Counts every file, including those whose chunk already exists.
            totalOriginal += data.length;

            fileEntries.add(createFileEntry(relPath, hash, data.length));

            // Compress and upload the chunk if the store doesn't have it yet
            String objectKey = "chunks/" + hash + ".mca.gz";
            // One HEAD request per file decides deduplication; any error other than a missing key
            // propagates and aborts the run before a manifest is written.
            if (!client.objectExists(objectKey)) {
                Path compressed = tempDir.resolve(hash + ".mca.gz");
                gzipBytes(data, compressed);
                client.upload(compressed, objectKey);
                // Only new chunks add to the compressed total, so it measures bytes actually sent.
                totalCompressed += Files.size(compressed);
                uploaded++;
                // Each compressed file is removed right after upload so the temp directory is
                // empty when it is deleted below; deleting a non-empty directory would throw.
                Files.deleteIfExists(compressed);
                LOGGER.debug("Uploaded chunk: {} ({} bytes)", hash, totalCompressed);
            }
        }

        Files.deleteIfExists(tempDir);

        // Build manifest name
        String ts = LocalDateTime.now().format(FILE_FMT);
        // Daily wins; otherwise a non-empty description makes it manual, else hourly. E.g. isDaily
        // false with description "" gives "hourly".
        String type = isDaily ? "daily" : (description != null && !description.isEmpty() ? "manual" : "hourly");
        // Only daily runs get a suffix, so rotation, which treats any name without "_daily" as
        // hourly, counts manual manifests among the hourly ones.
        String manifestName = ts + (isDaily ? "_daily" : "") + ".json";

        ManifestManager.Manifest manifest = new ManifestManager.Manifest();
        manifest.timestamp = LocalDateTime.now().toString();
        manifest.type = type;
        manifest.files = fileEntries;
        manifest.totalSize = totalOriginal;
        manifest.compressedUploadSize = totalCompressed;

        // Chunks are uploaded before the manifest, so a stored manifest only lists hashes whose
        // chunks were found or uploaded; if this call throws, last-hashes.json is left unchanged.
        ManifestManager.uploadManifest(client, manifestName, manifest);
        ManifestManager.uploadLastHashes(client, newHashes);

        LOGGER.info("Cloud backup complete: {} ({} files, {} new chunks uploaded)",
                manifestName, fileEntries.size(), uploaded);
        return new UploadResult(manifestName, totalOriginal, totalCompressed, uploaded);
    }

    /**
     * Computes SHA-256 hex of a byte array.
     */
    public static String computeHash(byte[] data) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            return bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so callers handle a single IOException type.
            throw new IOException("SHA-256 not available", e);
        }
    }

    /**
     * Computes SHA-256 hex of a file.
     */
    public static String computeHash(Path file) throws IOException {
        return computeHash(Files.readAllBytes(file));
    }

    private static void gzipBytes(byte[] data, Path target) throws IOException {
        // Closing the gzip stream writes its trailer; the try-with-resources makes sure that
        // happens before the file is uploaded.
        try (OutputStream out = new GZIPOutputStream(
                Files.newOutputStream(target))) {
            out.write(data);
        }
    }

    private static ManifestManager.FileEntry createFileEntry(String path, String hash, long size) {
        ManifestManager.FileEntry fe = new ManifestManager.FileEntry();
        fe.path = path;
        fe.hash = hash;
        fe.size = size;
        return fe;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, negative bytes as their unsigned value,
            // so a 32-byte digest gives a 64-character hash.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * totalSize is uncompressed bytes of all files; uploadedSize is compressed bytes of newly
     * uploaded chunks only.
     */
    public record UploadResult(String manifestName, long totalSize, long uploadedSize, int uploadedChunks) {}
}
