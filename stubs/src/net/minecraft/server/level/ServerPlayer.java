package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for an online player: each message it receives is printed on the console, marked chat
 * or action bar, and kept in {@link #received}.
 */
public class ServerPlayer {

    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String name;

    public ServerPlayer(String name) {
        this.name = name;
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean actionBar) {
        String line = "[" + name + (actionBar ? " action bar] " : " chat] ") + message.getString();
        received.add(line);
        System.out.println(line);
    }
}
