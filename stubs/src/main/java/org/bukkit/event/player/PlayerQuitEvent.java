// Stand-in for the Bukkit API (no registry here serves it): a player left the server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player who, String quitMessage) {
        // The quit message is dropped, while Bukkit keeps it for getQuitMessage.
        super(who);
    }
}
