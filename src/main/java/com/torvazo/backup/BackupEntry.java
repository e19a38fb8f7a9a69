/*
 * Immutable description of one backup archive. BackupEngine fills it after writing a file, with
 * the file name as id, the creation time in epoch milliseconds, the uncompressed size of the
 * scanned world files and the archive size on disk.
 */
package com.torvazo.backup;

import java.nio.file.Path;

public class BackupEntry {
    private final String id;
    private final long timestamp;
    private final long totalSize;
    private final long compressedSize;
    private final BackupType type;
    private final Path localPath;
    /**
     * Fixed at construction, like every field here, since the class has no setters.
     */
    private final boolean dailySnapshot;
    /**
     * Null or empty when the backup was made without a file-name suffix.
     */
    private final String comment;

    public BackupEntry(String id, long timestamp, long totalSize, long compressedSize,
                       BackupType type, Path localPath, boolean dailySnapshot, String comment) {
        this.id = id;
        this.timestamp = timestamp;
        this.totalSize = totalSize;
        this.compressedSize = compressedSize;
        this.type = type;
        this.localPath = localPath;
        this.dailySnapshot = dailySnapshot;
        this.comment = comment;
    }

    public String getId() { return id; }
    public long getTimestamp() { return timestamp; }
    public long getTotalSize() { return totalSize; }
    public long getCompressedSize() { return compressedSize; }
    public BackupType getType() { return type; }
    public Path getLocalPath() { return localPath; }
    public boolean isDailySnapshot() { return dailySnapshot; }
    public String getComment() { return comment; }
}
