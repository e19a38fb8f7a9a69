package com.torvazo.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the one BackupConfig of the mod in config/aposabackup.json, as pretty JSON.
 */
public class ConfigManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("AposaBackup");
    /**
     * Relative path, resolved against the server's working directory.
     */
    private static final Path CONFIG_FILE = Path.of("config", "aposabackup.json");
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    private final BackupConfig config = new BackupConfig();

    /**
     * Writes the defaults when there is no file yet, and otherwise reads the file into the config
     * objects already handed out. BackupEngine keeps this BackupConfig and NotificationManager its
     * NotificationConfig, so a reload reaches both. A file that cannot be read is only logged.
     */
    public void load() {
        if (!Files.exists(CONFIG_FILE)) {
            save();
            return;
        }
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(BackupConfig.class, (InstanceCreator<BackupConfig>) type -> config)
                .registerTypeAdapter(BackupConfig.NotificationConfig.class,
                        (InstanceCreator<BackupConfig.NotificationConfig>) type -> config.notification)
                .create();
        try {
            gson.fromJson(Files.readString(CONFIG_FILE), BackupConfig.class);
            LOGGER.info("Config loaded from {}", CONFIG_FILE);
        } catch (IOException | JsonParseException e) {
            LOGGER.error("Failed to read config {}", CONFIG_FILE, e);
        }
    }

    public BackupConfig get() {
        return config;
    }

    /**
     * A write failure is only logged, and the settings stay in force until the server stops.
     */
    public void save() {
        try {
            Files.createDirectories(CONFIG_FILE.getParent());
            Files.writeString(CONFIG_FILE, PRETTY.toJson(config));
            LOGGER.info("Config saved to {}", CONFIG_FILE);
        } catch (IOException e) {
            LOGGER.error("Failed to save config {}", CONFIG_FILE, e);
        }
    }
}
