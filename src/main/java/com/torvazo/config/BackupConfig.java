/*
 * Holds the backup settings as public mutable fields in local, cloud and notification groups.
 * Every field has an initializer, so a new instance already carries the defaults.
 */
package com.torvazo.config;

import java.util.List;

/**
 * 备份配置。
 */
public class BackupConfig {
    public int version = 1;
    public LocalConfig local = new LocalConfig();
    public CloudConfig cloud = new CloudConfig();
    public NotificationConfig notification = new NotificationConfig();

    public static class LocalConfig {
        public boolean enabled = true;
        public String backupDir = "./backups";
        public String format = "ZIP";
        public int compressionLevel = 6;
        public int intervalMinutes = 60;
        public int recentBackups = 10;
        public int dailyKeepDays = 7;
        public boolean shutdownBackup = true;
        /**
         * List.of is unmodifiable, so the default list must be replaced rather than changed in
         * place.
         */
        public List<String> excludePatterns = List.of("session.lock", "*.tmp");
    }

    public static class CloudConfig {
        public boolean enabled = false;
        public int maxBackups = 30;
        public int dailyKeepDays = 7;
        public int uploadTimeoutSeconds = 300;
        public int retryCount = 3;
        /**
         * Settings for the R2 object store used for cloud copies, with bucket, prefix and optional
         * endpoint.
         */
        public R2Config r2 = new R2Config();
    }

    public static class R2Config {
        public String accountId = "";
        public String accessKeyId = "";
        public String secretAccessKey = "";
        public String bucketName = "mc-server-backups";
        public String region = "auto";
        public String pathPrefix = "my-server/";
        public String customEndpoint = "";
    }

    public static class NotificationConfig {
        public boolean enabled = true;
        /**
         * Read by NotificationManager, case-insensitively. ACTION_BAR, CHAT and TITLE are matched
         * there, and any other value is handled as a chat broadcast.
         */
        public String style = "ACTION_BAR";
    }
}
