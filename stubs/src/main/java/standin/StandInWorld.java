// Stand-in for a Minecraft server's world (none can be had here): a time of day and a light level at each block, 15 unless set.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class StandInWorld implements World {

    private static final int FULL_LIGHT = 15;

    private final String name;
    private final Map<String, Integer> lightLevels = new ConcurrentHashMap<>();
    private volatile long time;

    StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = Math.floorMod(time, 24_000L);
    }

    @Override
    public Block getBlockAt(Location location) {
        String key = key(location);
        // Every block not set has light 15 whatever the time, unlike the game.
        return () -> (byte) (int) lightLevels.getOrDefault(key, FULL_LIGHT);
    }

    public void setLightLevel(Location location, int level) {
        lightLevels.put(key(location), level);
    }

    private static String key(Location location) {
        return location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }
}
