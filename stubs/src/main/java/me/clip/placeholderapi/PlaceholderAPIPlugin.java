// Stand-in for PlaceholderAPI (no registry here serves it): the plugin named "PlaceholderAPI", holding the registered expansions.
package me.clip.placeholderapi;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class PlaceholderAPIPlugin implements Plugin {

    private static PlaceholderAPIPlugin instance;

    private final File dataFolder;
    private final PluginDescriptionFile description =
            new PluginDescriptionFile("PlaceholderAPI", "stand-in", PlaceholderAPIPlugin.class.getName());
    /** Expansions by lower-case identifier. */
    final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The newest instance is the one that expansions register with. */
    public PlaceholderAPIPlugin(File dataFolder) {
        this.dataFolder = dataFolder;
        instance = this;
    }

    public static PlaceholderAPIPlugin getInstance() {
        return instance;
    }

    /** A later expansion with the same identifier replaces the earlier one. */
    public boolean register(PlaceholderExpansion expansion) {
        expansions.put(expansion.getIdentifier().toLowerCase(), expansion);
        return true;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger("PlaceholderAPI");
    }

    /** Loaded with the server and enabled for as long as it runs. */
    @Override
    public boolean isEnabled() {
        // Always true here, while a real plugin reports false before it is enabled and after it is
        // disabled.
        return true;
    }
}
