/*
 * Gives each test a fresh server in its own temporary folder, loads the plugin from the location
 * its classes came from, and offers helpers to read a player's night-vision effect, the last
 * received line and the four placeholders.
 */
package de.garberel.lightVision;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Starts LightVision from the classpath in the stand-in server, in a temporary working folder. */
abstract class StandInTestBase {

    @TempDir
    Path dir;

    StandInServer server;
    Plugin plugin;

    /** A config that is not null is written as the plugin's config.yml before it starts. */
    void start(String config) throws Exception {
        // A null config lets the plugin write its default one.
        if (config != null) {
            writeConfig(config);
        }
        server = new StandInServer(dir.toFile());
        plugin = server.start(new File(LightVision.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }

    void writeConfig(String config) throws Exception {
        Path file = dir.resolve("plugins/LightVision/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    @AfterEach
    void stopServer() throws Exception {
        // The server stays null if start never ran or threw before assigning it, and then there is
        // nothing to stop.
        if (server != null) {
            server.stop();
        }
    }

    static PotionEffect nightVision(StandInPlayer player) {
        return player.getPotionEffect(PotionEffectType.NIGHT_VISION);
    }

    /**
     * Infinite marks the effect the plugin gives while on; a fade or a potion has a finite
     * duration.
     */
    static boolean hasEndlessNightVision(StandInPlayer player) {
        PotionEffect effect = nightVision(player);
        return effect != null && effect.isInfinite();
    }

    /**
     * Throws on an empty list, since the index would be -1.
     */
    static String last(List<String> received) {
        return received.get(received.size() - 1);
    }

    /**
     * The order is enabled, auto, active, blocked, each as the text true or false.
     */
    static String placeholders(StandInPlayer player) {
        return PlaceholderAPI.setPlaceholders(player,
                "%lightvision_enabled% %lightvision_auto% %lightvision_active% %lightvision_blocked%");
    }
}
