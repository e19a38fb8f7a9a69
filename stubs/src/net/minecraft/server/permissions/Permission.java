package net.minecraft.server.permissions;

/**
 * Stand-in for a Minecraft permission: the operator level that it needs.
 */
public record Permission(int level) {
}
