// Stand-in for the Bukkit API (no registry here serves it): who has a permission by default.
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE,
    FALSE,
    OP,
    NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Reads a plugin.yml default: true, false, op or not op; null for anything else. */
    public static PermissionDefault getByName(String name) {
        // Bukkit also accepts names such as notop, operator and admin, which give null here.
        return switch (name.toLowerCase().replace("_", " ")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op" -> OP;
            case "not op", "!op" -> NOT_OP;
            default -> null;
        };
    }
}
