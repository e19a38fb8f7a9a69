/*
 * Wraps an AWS SDK S3Client pointed at an S3-compatible endpoint and keeps every object under one
 * configured path prefix. Upload, download, delete and existence checks take keys without the
 * prefix and add it themselves, while listObjects returns full keys including it, so callers strip
 * getPathPrefix() before passing a listed key back. Requests use path-style addressing and the
 * static access key pair from the config.
 */
package com.torvazo.cloud;

import com.torvazo.config.BackupConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

/**
 * AWS S3-compatible client configured for Cloudflare R2.
 * Path layout:
 *   chunks/<hash>.mca.gz     — compressed region files
 *   manifests/<name>.json    — backup manifests
 *   last-hashes.json         — delta tracking
 */
public class R2Client implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger("AposaBackup");
    private final S3Client s3Client;
    private final String bucketName;
    private final String pathPrefix;

    public R2Client(BackupConfig.R2Config config) {
        // A non-empty custom endpoint takes precedence; otherwise the host is built from the
        // account id.
        String endpoint = (config.customEndpoint != null && !config.customEndpoint.isEmpty())
                ? config.customEndpoint
                : "https://" + config.accountId + ".r2.cloudflarestorage.com";

        this.bucketName = config.bucketName;
        // A trailing slash is ensured so prefix and key join cleanly, e.g. "backups" and
        // "chunks/x" become "backups/chunks/x".
        this.pathPrefix = config.pathPrefix.endsWith("/")
                ? config.pathPrefix : config.pathPrefix + "/";

        // Path-style puts the bucket name in the URL path instead of the host name, which
        // S3-compatible services commonly require.
        this.s3Client = S3Client.builder()
                .region(Region.of(config.region))
                .endpointOverride(URI.create(endpoint))
                .credentialsProvider(StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(config.accessKeyId, config.secretAccessKey)))
                .forcePathStyle(true)
                .build();
    }

    public void upload(Path file, String objectKey) {
        s3Client.putObject(
                PutObjectRequest.builder()
                        .bucket(bucketName)
                        .key(pathPrefix + objectKey)
                        .build(),
                RequestBody.fromFile(file));
    }

    /**
     * The length must match the bytes the stream supplies, since the SDK sends it as the content
     * length.
     */
    public void uploadStream(InputStream stream, long length, String objectKey) {
        s3Client.putObject(
                PutObjectRequest.builder()
                        .bucket(bucketName)
                        .key(pathPrefix + objectKey)
                        .build(),
                RequestBody.fromInputStream(stream, length));
    }

    /**
     * Replaces the target file: the SDK refuses to write into one that already exists, such as the
     * temp files that ManifestManager creates for a download.
     */
    public void download(String objectKey, Path target) throws IOException {
        Files.deleteIfExists(target);
        s3Client.getObject(
                GetObjectRequest.builder()
                        .bucket(bucketName)
                        .key(pathPrefix + objectKey)
                        .build(),
                target);
    }

    /**
     * Keys are relative to the prefix; passing a listed key unchanged would double the prefix.
     */
    public void delete(String objectKey) {
        s3Client.deleteObject(
                DeleteObjectRequest.builder()
                        .bucket(bucketName)
                        .key(pathPrefix + objectKey)
                        .build());
    }

    /**
     * Returned keys include pathPrefix, unlike the keys every other method accepts.
     */
    public List<String> listObjects(String prefix) {
        List<String> keys = new ArrayList<>();
        String fullPrefix = pathPrefix + prefix;
        ListObjectsV2Request req = ListObjectsV2Request.builder()
                .bucket(bucketName)
                .prefix(fullPrefix)
                .build();
        ListObjectsV2Response resp;
        // S3 listings are paged; the loop follows the continuation token until a response is no
        // longer truncated, so with the default page size of 1000 keys, 2500 objects take three
        // requests.
        do {
            resp = s3Client.listObjectsV2(req);
            resp.contents().forEach(obj -> keys.add(obj.key()));
            // The next request is prepared from this response's token; after the last page it is
            // built but not sent.
            req = ListObjectsV2Request.builder()
                    .bucket(bucketName)
                    .prefix(fullPrefix)
                    .continuationToken(resp.nextContinuationToken())
                    .build();
        } while (resp.isTruncated());
        return keys;
    }

    /**
     * Only a missing key maps to false; access, network or other service errors propagate to the
     * caller.
     */
    public boolean objectExists(String objectKey) {
        try {
            s3Client.headObject(HeadObjectRequest.builder()
                    .bucket(bucketName)
                    .key(pathPrefix + objectKey)
                    .build());
            return true;
        } catch (NoSuchKeyException e) {
            return false;
        }
    }

    /**
     * Calls made directly on the raw client get no prefix added.
     */
    public S3Client getS3Client() { return s3Client; }

    public String getBucketName() { return bucketName; }

    /**
     * Always ends with a slash; used to turn listed full keys back into relative ones.
     */
    public String getPathPrefix() { return pathPrefix; }

    @Override
    public void close() {
        // Releases the SDK client's connections; the wrapper can't be used afterwards.
        s3Client.close();
    }
}
