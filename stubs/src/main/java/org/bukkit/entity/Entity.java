// Stand-in for the Bukkit API (no registry here serves it): an entity in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {

    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    boolean teleport(Location location);
}
