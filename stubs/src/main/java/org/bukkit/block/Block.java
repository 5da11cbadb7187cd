// Stand-in for the Bukkit API (no registry here serves it): one block of a world.
package org.bukkit.block;

public interface Block {

    byte getLightLevel();
}
