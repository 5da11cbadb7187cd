// Stand-in for the Bukkit API (no registry here serves it): a player joined the server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        // The join message is dropped, while Bukkit keeps it for getJoinMessage.
        super(playerJoined);
    }
}
