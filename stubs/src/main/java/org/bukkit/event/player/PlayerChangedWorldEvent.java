// Stand-in for the Bukkit API (no registry here serves it): a player moved to another world.
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {

    public PlayerChangedWorldEvent(Player player, World from) {
        // The world left is dropped, while Bukkit keeps it for getFrom.
        super(player);
    }
}
