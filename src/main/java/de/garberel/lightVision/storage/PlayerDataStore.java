package de.garberel.lightVision.storage;

import de.garberel.lightVision.util.SchedulerAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Holder of per-player state. Persists to {@code data.yml}. */
public final class PlayerDataStore {

    private static final String PLAYERS_SECTION = "players";
    private static final String BLOCKED_LIST = "blocked-players";

    private final Plugin plugin;
    private final Map<UUID, Boolean> nightVisionState = new ConcurrentHashMap<>();
    private final Set<UUID> blockedPlayers = ConcurrentHashMap.newKeySet();

    /** Ensures only one thread writes data.yml at a time. */
    private final Object fileLock = new Object();

    /** The newest snapshot taken; an older one still queued is not written over it. */
    private volatile YamlConfiguration latestSnapshot;

    private File dataFile;

    private boolean dirty;
    private final SchedulerAdapter scheduler;

    public PlayerDataStore(Plugin plugin, SchedulerAdapter scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
    }

    /** Loads {@code data.yml} into memory, creating the file if absent. */
    public void load() {
        dataFile = new File(plugin.getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            plugin.getDataFolder().mkdirs();
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create data.yml!", e);
            }
        }

        FileConfiguration loaded = YamlConfiguration.loadConfiguration(dataFile);
        // Both collections are cleared before refilling, so calling load again replaces memory
        // with the file contents rather than merging into it.
        nightVisionState.clear();
        blockedPlayers.clear();

        if (loaded.isConfigurationSection(PLAYERS_SECTION)) {
            for (String key : loaded.getConfigurationSection(PLAYERS_SECTION).getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    // Only players whose state is true are kept in memory, so a stored false reads
                    // back the same as an absent entry and isOn returns false for both.
                    if (loaded.getBoolean(PLAYERS_SECTION + "." + key + ".state", false)) {
                        nightVisionState.put(uuid, true);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Skip entries keyed by a non-UUID string.
                }
            }
        }

        for (String s : loaded.getStringList(BLOCKED_LIST)) {
            try {
                blockedPlayers.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {
                // Skip invalid UUID strings.
            }
        }
        dirty = false;
    }

    /** @return whether the player currently has Night Vision enabled */
    public boolean isOn(UUID uuid) {
        return nightVisionState.getOrDefault(uuid, false);
    }

    public void setState(UUID uuid, boolean state) {
        // Storing only true and removing on false makes "changed" exact: put returns null only for
        // a new key, remove returns non-null only for a present one, so repeated calls leave dirty
        // untouched.
        boolean changed = state ? nightVisionState.put(uuid, true) == null
                                : nightVisionState.remove(uuid) != null;
        dirty |= changed;
    }

    public boolean isBlocked(UUID uuid) {
        return blockedPlayers.contains(uuid);
    }

    public void block(UUID uuid) {
        dirty |= blockedPlayers.add(uuid);
    }

    public void unblock(UUID uuid) {
        dirty |= blockedPlayers.remove(uuid);
    }

    /** @return true while there are changes that have not been written to disk yet */
    public boolean isDirty() {
        return dirty;
    }

    /** Writes the in-memory state to disk synchronously. */
    public void saveNow() {
        if (dataFile == null) {
            return;
        }
        // The snapshot is built before dirty is cleared; a change made after the snapshot still
        // sets dirty again and is caught by the next save.
        YamlConfiguration snapshot = snapshot();
        dirty = false;
        write(snapshot);
    }

    /** Snapshots the data and writes it to disk off the main thread, or directly if the plugin is disabled. */
    public void saveAsync() {
        if (dataFile == null) {
            return;
        }

        YamlConfiguration snapshot = snapshot();
        dirty = false;

        // When the plugin is disabled the scheduler would not accept the task, so the write
        // happens on the calling thread to keep the data from being lost.
        if (!plugin.isEnabled()) {
            write(snapshot);
            return;
        }
        scheduler.runAsync(() -> write(snapshot));
    }

    /** Copies the current state into a fresh configuration. */
    private YamlConfiguration snapshot() {
        YamlConfiguration snapshot = new YamlConfiguration();
        // Every entry in memory is true, so the file only ever holds players with Night Vision on.
        for (Map.Entry<UUID, Boolean> entry : nightVisionState.entrySet()) {
            snapshot.set(PLAYERS_SECTION + "." + entry.getKey() + ".state", entry.getValue());
        }
        List<String> blockedList = new ArrayList<>(blockedPlayers.size());
        for (UUID u : blockedPlayers) {
            blockedList.add(u.toString());
        }
        snapshot.set(BLOCKED_LIST, blockedList);
        latestSnapshot = snapshot;
        return snapshot;
    }

    private void write(YamlConfiguration snapshot) {
        // Async and sync saves can overlap; the lock keeps two saves of the same file from
        // interleaving, and an older snapshot that comes late is dropped, so the later one wins.
        synchronized (fileLock) {
            if (snapshot != latestSnapshot) {
                return;
            }
            try {
                snapshot.save(dataFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save data.yml!", e);
            }
        }
    }
}
