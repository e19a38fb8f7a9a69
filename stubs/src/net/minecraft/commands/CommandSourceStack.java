package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;

/**
 * Stand-in for Minecraft's CommandSourceStack: who runs a command, and where its replies go.
 */
public class CommandSourceStack {

    private final MinecraftServer server;
    private final PermissionSet permissions;
    private final Consumer<String> output;

    public CommandSourceStack(MinecraftServer server, PermissionSet permissions, Consumer<String> output) {
        this.server = server;
        this.permissions = permissions;
        this.output = output;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored here; Minecraft can also relay the message to operators.
        output.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        output.accept(message.getString());
    }
}
