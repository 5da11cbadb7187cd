/*
 * Turns config.yml into typed settings and keeps one Messages instance that is refilled on each
 * reload. reload reads the file from disk again, copies each setting with a fallback default, and
 * then lets Messages read its texts with the plugin logger. The getters only return stored fields.
 * Until reload is first called, booleans are false, ints are 0, the blacklist is null and every
 * message is null.
 */
package de.garberel.lightVision.config;

import java.util.List;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads config.yml into typed, plain-object fields.
 */
public final class PluginConfig {

    private final JavaPlugin plugin;
    /**
     * There is a single final instance, so callers that hold it see new texts after each reload
     * without fetching it again.
     */
    private final Messages messages = new Messages();

    private boolean rememberState;
    private boolean actionbarMode;
    private boolean showTitles;

    private boolean fadeEnabled;
    private int fadeDurationTicks;

    private boolean darknessTriggerEnabled;
    private boolean darknessOnlyAtNight;
    private int darknessLightLevel;
    private int darknessCheckIntervalTicks;

    private List<String> worldBlacklist;

    public PluginConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Reloads config.yml from disk and re-reads all settings and messages. */
    public void reload() {
        // This comes before getConfig, so edits made to the file on disk are read rather than the
        // cached copy.
        plugin.reloadConfig();
        FileConfiguration c = plugin.getConfig();

        this.rememberState = c.getBoolean("settings.remember-state", true);
        this.actionbarMode = c.getBoolean("settings.actionbar-mode", false);
        this.showTitles = c.getBoolean("settings.show-titles", true);

        this.fadeEnabled = c.getBoolean("settings.fade.enabled", true);
        // The value is in server ticks, at 20 per second, and is used as read with no range check.
        this.fadeDurationTicks = c.getInt("settings.fade.duration-ticks", 20);

        this.darknessTriggerEnabled = c.getBoolean("settings.darkness-trigger.enabled", false);
        // The default is 4, and values are not clamped to the game's light range.
        this.darknessLightLevel =  c.getInt("settings.darkness-trigger.light-level", 4);
        this.darknessOnlyAtNight = c.getBoolean("settings.darkness-trigger.only-at-night", false);
        this.darknessCheckIntervalTicks = c.getInt("settings.darkness-trigger.check-interval-ticks", 40);

        // Bukkit returns an empty list when the key is missing, so after a reload this field is
        // not null.
        this.worldBlacklist = c.getStringList("settings.world-blacklist");

        // Messages are read last, with the plugin logger for warnings about non-text values.
        messages.load(c, plugin.getLogger());
    }

    public Messages messages() {
        return messages;
    }

    public boolean rememberState() {
        return rememberState;
    }

    public boolean actionbarMode() {
        return actionbarMode;
    }

    public boolean showTitles() {
        return showTitles;
    }

    public boolean fadeEnabled() {
        return fadeEnabled;
    }

    public int fadeDurationTicks() {
        return fadeDurationTicks;
    }

    public boolean darknessTriggerEnabled() {
        return darknessTriggerEnabled;
    }

    public boolean darknessOnlyAtNight() {
        return darknessOnlyAtNight;
    }

    public int darknessLightLevel() {
        return darknessLightLevel;
    }

    public int darknessCheckIntervalTicks() {
        return darknessCheckIntervalTicks;
    }

    /**
     * Names are compared case-insensitively. For example, a list of ["World_Nether"] matches world
     * "world_nether". A null world, or a list not yet loaded, gives false.
     */
    public boolean isWorldBlacklisted(World world) {
        if (world == null || worldBlacklist == null) {
            return false;
        }
        for (String w : worldBlacklist) {
            if (w.equalsIgnoreCase(world.getName())) {
                return true;
            }
        }
        return false;
    }
}
