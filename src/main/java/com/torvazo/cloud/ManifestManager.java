/*
 * Serialises backup manifests and the path-to-hash map as pretty-printed JSON with Gson and stores
 * them through the client, manifests under manifests/<name> and the map as last-hashes.json.
 * Downloads go through a temporary file that is removed afterwards. Failures are not thrown: a
 * manifest download yields null and a hash download yields an empty map.
 */
package com.torvazo.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages backup manifests stored in the bucket under manifests/.
 */
public class ManifestManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("AposaBackup");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static class Manifest {
        public String timestamp;
        public String type;          // "hourly", "daily", "manual"
        /**
         * Starts empty so a new manifest has a usable list; readers still check for null, which
         * JSON can set explicitly.
         */
        public List<FileEntry> files = new ArrayList<>();
        /**
         * Sum of uncompressed file sizes, while compressedUploadSize counts only chunks uploaded
         * by that run.
         */
        public long totalSize;
        public long compressedUploadSize;
    }

    public static class FileEntry {
        public String path;
        /**
         * Lowercase hex SHA-256 that also names the chunk object chunks/<hash>.mca.gz.
         */
        public String hash;
        public long size;
    }

    public static void uploadManifest(R2Client client, String name, Manifest manifest) {
        String json = GSON.toJson(manifest);
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        // The length comes from the encoded bytes, not the string, so multi-byte characters are
        // counted correctly.
        client.uploadStream(new ByteArrayInputStream(data), data.length,
                "manifests/" + name);
    }

    public static Manifest downloadManifest(R2Client client, String name) {
        Path temp = null;
        try {
            temp = Files.createTempFile("manifest-", ".json");
            client.download("manifests/" + name, temp);
            String json = Files.readString(temp);
            // The temp file is removed before parsing; the catch block deletes it if an earlier
            // step failed.
            Files.deleteIfExists(temp);
            return GSON.fromJson(json, Manifest.class);
        } catch (Exception e) {
            // Null tells callers the manifest is unavailable; garbage collection then skips chunk
            // removal.
            LOGGER.error("Failed to download manifest: {}", name, e);
            if (temp != null) temp.toFile().delete();
            return null;
        }
    }

    /**
     * Lists all manifest names in the bucket, sorted chronologically.
     */
    public static List<String> listManifests(R2Client client) {
        List<String> names = new ArrayList<>();
        for (String key : client.listObjects("manifests/")) {
            // Listed keys carry the full prefix, so only the part after the last slash is kept;
            // non-JSON objects are ignored.
            String name = key.substring(key.lastIndexOf('/') + 1);
            if (name.endsWith(".json")) names.add(name);
        }
        // Because names start with the timestamp, sorted order is oldest first, and rotation keeps
        // the tail of this list.
        Collections.sort(names);
        return names;
    }

    // --- last-hashes.json ---

    public static void uploadLastHashes(R2Client client, Map<String, String> hashes) {
        String json = GSON.toJson(hashes);
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        client.uploadStream(new ByteArrayInputStream(data), data.length,
                "last-hashes.json");
    }

    public static Map<String, String> downloadLastHashes(R2Client client) {
        Path temp = null;
        try {
            temp = Files.createTempFile("hashes-", ".json");
            client.download("last-hashes.json", temp);
            String json = Files.readString(temp);
            Files.deleteIfExists(temp);
            // A TypeToken is needed so Gson builds a Map of strings rather than an untyped
            // structure.
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            // Any failure, not just a missing object, is logged at debug level and treated as an
            // empty history.
            LOGGER.debug("No last-hashes.json found, starting fresh");
            if (temp != null) temp.toFile().delete();
            return new HashMap<>();
        }
    }
}
