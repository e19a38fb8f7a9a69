package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for Minecraft's PlayerList: the players online.
 */
public class PlayerList {

    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /**
     * Unlike Minecraft, which also sends the message to the server console, this stub only sends
     * it to each player.
     */
    public void broadcastSystemMessage(Component message, boolean actionBar) {
        for (ServerPlayer player : players) {
            player.sendSystemMessage(message, actionBar);
        }
    }
}
