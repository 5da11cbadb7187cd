// Stand-in for the Bukkit API (no registry here serves it): a permission a plugin.yml declares, with its default.
package org.bukkit.permissions;

public class Permission {

    /** Who has a permission that no plugin declares. */
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        // A null default stays null here, while Bukkit falls back to DEFAULT_PERMISSION.
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
