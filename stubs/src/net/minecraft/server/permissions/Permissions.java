package net.minecraft.server.permissions;

/**
 * Stand-in for Minecraft's Permissions: the one permission that the mod checks.
 */
public final class Permissions {

    public static final Permission COMMANDS_ADMIN = new Permission(3);

    private Permissions() {
    }
}
