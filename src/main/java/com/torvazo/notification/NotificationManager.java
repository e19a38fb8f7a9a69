/*
 * Sends backup messages to online players in the form set by the notification config. Every call
 * does nothing while notifications are disabled. The config object is held by reference, so
 * changes to it apply from the next call.
 */
package com.torvazo.notification;

import com.torvazo.config.BackupConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * 通知管理器 -- 在备份事件发生时通知在线玩家。
 */
public class NotificationManager {

    private final BackupConfig.NotificationConfig config;

    public NotificationManager(BackupConfig.NotificationConfig config) {
        this.config = config;
    }

    /**
     * 向所有在线玩家发送通知。
     */
    public void broadcast(MinecraftServer server, Component message) {
        if (!config.enabled) return;

        // Upper-casing lets "chat" or "Action_Bar" match the cases below.
        switch (config.style.toUpperCase()) {
            case "ACTION_BAR" -> {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    // With true as the second argument, the message appears in the action bar
                    // above the hotbar instead of in chat.
                    player.sendSystemMessage(message, true);
                }
            }
            case "CHAT" -> {
                server.getPlayerList().broadcastSystemMessage(message, false);
            }
            // Sends an ordinary chat message to each player.
            case "TITLE" -> {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    player.sendSystemMessage(message);
                }
            }
            // An unrecognized style, for example "BOSSBAR", behaves the same as CHAT.
            default -> {
                server.getPlayerList().broadcastSystemMessage(message, false);
            }
        }
    }

    /**
     * 向单个玩家发送通知。
     */
    public void sendToPlayer(ServerPlayer player, Component message) {
        if (!config.enabled) return;

        switch (config.style.toUpperCase()) {
            case "ACTION_BAR" -> player.sendSystemMessage(message, true);
            // Every style except ACTION_BAR, CHAT and TITLE included, is sent to this player as a
            // chat message.
            default -> player.sendSystemMessage(message);
        }
    }
}
