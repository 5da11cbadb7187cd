// Stand-in for the Bukkit API (no registry here serves it): a player respawned after dying.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {

    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation, boolean isBedSpawn) {
        // The location and bed flag are dropped, while Bukkit keeps both.
        super(respawnPlayer);
    }
}
