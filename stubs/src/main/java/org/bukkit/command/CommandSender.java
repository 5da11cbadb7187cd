// Stand-in for the Bukkit API (no registry here serves it): a player or the console sending a command.
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {

    void sendMessage(String message);

    String getName();
}
