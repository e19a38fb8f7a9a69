package net.minecraft.server.permissions;

/**
 * Stand-in for what a command source may do: an operator level, 4 for the console.
 */
public record PermissionSet(int level) {

    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
