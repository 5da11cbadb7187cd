package de.garberel.lightVision.service;

import de.garberel.lightVision.config.PluginConfig;
import de.garberel.lightVision.storage.PlayerDataStore;
import de.garberel.lightVision.util.SchedulerAdapter;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Gives night vision automatically to players standing in the dark, and takes it away once they
 * are not, with settings.darkness-trigger.
 */
public final class DarknessTrigger {

    /** The world time from dusk to dawn, in ticks. */
    private static final long NIGHT_START = 13_000L;
    /**
     * Both ends count as night: 13,000 and 23,000 are night, while 12,999 and 23,001 are day.
     */
    private static final long NIGHT_END = 23_000L;

    private final SchedulerAdapter scheduler;
    private final PluginConfig config;
    private final PlayerDataStore data;
    private final NightVisionService nightVision;

    private SchedulerAdapter.Task task;

    public DarknessTrigger(SchedulerAdapter scheduler, PluginConfig config, PlayerDataStore data, NightVisionService nightVision) {
        this.scheduler = scheduler;
        this.config = config;
        this.data = data;
        this.nightVision = nightVision;
    }

    /** Starts the check timer when the trigger is enabled; each player is checked on their own scheduler. */
    public void start() {
        if (!config.darknessTriggerEnabled()) {
            return;
        }

        // The interval is both the first delay and the period, so with 40 a player in the dark
        // first gets night vision at tick 40.
        long interval = config.darknessCheckIntervalTicks();

        task = scheduler.globalTimer(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                scheduler.runFor(player, () -> check(player));
            }
        }, interval, interval);
    }

    /** Cancels the timer and takes the automatic night vision away. */
    public void stop() {
        // The task stays null when start returned early, so stop also works for a trigger that
        // never ran.
        if (task != null) {
            task.cancel();
            task = null;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (nightVision.isAutoEnabled(player.getUniqueId())) {
                scheduler.runFor(player, () -> nightVision.setAuto(player, false));
            }
        }
    }

    /** Stops, then starts with the current settings. */
    public void restart() {
        stop();
        start();
    }

    /** Gives or takes the player's automatic night vision by where they stand now. */
    public void check(Player player) {
        UUID uuid = player.getUniqueId();

        // A player with night vision on by hand gets false here; their stored state already gives
        // the effect. With the trigger disabled, check only takes away the automatic effect. The
        // light test is inclusive: with light-level 4, level 4 is dark and 5 is not.
        boolean dark = config.darknessTriggerEnabled()
                && !data.isBlocked(uuid)
                && !data.isOn(uuid)
                && !config.isWorldBlacklisted(player.getWorld())
                && player.getLocation().getBlock().getLightLevel() <= config.darknessLightLevel()
                && (!config.darknessOnlyAtNight() || isNight(player.getWorld().getTime()));

        nightVision.setAuto(player, dark);
    }

    private static boolean isNight(long time) {
        return time >= NIGHT_START && time <= NIGHT_END;
    }
}
