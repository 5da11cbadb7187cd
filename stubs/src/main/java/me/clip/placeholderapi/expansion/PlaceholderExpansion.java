// Stand-in for PlaceholderAPI (no registry here serves it): the base class of a set of placeholders.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered when PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    public boolean register() {
        return PlaceholderAPIPlugin.getInstance().register(this);
    }

    /** The value of one placeholder, or null when this expansion does not know it. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
