// Stand-in for the Bukkit API (no registry here serves it): a world.
package org.bukkit;

import org.bukkit.block.Block;

public interface World {

    String getName();

    /** The time of day in ticks, 0 to 23999. */
    long getTime();

    Block getBlockAt(Location location);
}
