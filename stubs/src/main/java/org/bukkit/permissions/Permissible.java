// Stand-in for the Bukkit API (no registry here serves it): something that holds permissions.
package org.bukkit.permissions;

public interface Permissible {

    boolean hasPermission(String name);
}
