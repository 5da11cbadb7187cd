/*
 * Exposes each player's night-vision state to PlaceholderAPI as %lightvision_<param>%
 * placeholders, reading from the shared data store and the night-vision service.
 */
package de.garberel.lightVision;

import de.garberel.lightVision.service.NightVisionService;
import de.garberel.lightVision.storage.PlayerDataStore;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class LightVisionExpansion extends PlaceholderExpansion {

    private final LightVision plugin;
    private final PlayerDataStore data;
    private final NightVisionService nightVision;

    public LightVisionExpansion(LightVision plugin, PlayerDataStore data, NightVisionService nightVision) {
        this.plugin = plugin;
        this.data = data;
        this.nightVision = nightVision;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "lightvision";
    }

    @Override
    public @NotNull String getAuthor() {
        return "PluginAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // Placeholders parsed without a player context resolve to an empty string.
        if (player == null) {
            return "";
        }

        boolean on = data.isOn(player.getUniqueId());
        boolean auto = nightVision.isAutoEnabled(player.getUniqueId());

        // Params are lowercased, so %lightvision_Active% matches too, and active is true when
        // either the manual setting or automatic night vision is on. Unknown params return null,
        // which PlaceholderAPI treats as not handled.
        return switch (params.toLowerCase()) {
            case "enabled" -> String.valueOf(on);
            case "auto" -> String.valueOf(auto);
            case "active" -> String.valueOf(on || auto);
            case "blocked" -> String.valueOf(data.isBlocked(player.getUniqueId()));
            default -> null;
        };
    }

}
