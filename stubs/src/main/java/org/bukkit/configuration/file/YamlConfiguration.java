// Stand-in for the Bukkit API (no registry here serves it): a configuration in YAML, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Loads YAML into nested sections and saves them in block style, with the header written first as
 * # lines. loadFromString lets SnakeYAML's errors escape, as well as a ClassCastException when the
 * top level is not a map, where Bukkit throws InvalidConfigurationException instead.
 */
public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    /** Reads the file; a file that is missing or not valid YAML is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (NoSuchFileException ignored) {
            // A file that is not there yet simply has no values.
        } catch (IOException | YAMLException | ClassCastException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public void loadFromString(String contents) {
        Map<?, ?> values = new Yaml().load(contents);
        if (values != null) {
            values.forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults()) {
            for (String key : defaults.getKeys(true)) {
                Object value = defaults.get(key);
                if (!(value instanceof MemorySection) && !getKeys(true).contains(key)) {
                    set(key, value);
                }
            }
        }
        StringBuilder out = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n", -1)) {
                out.append("# ").append(line).append('\n');
            }
        }
        Map<String, Object> values = plain(this);
        if (!values.isEmpty()) {
            DumperOptions dump = new DumperOptions();
            dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            out.append(new Yaml(dump).dump(values));
        }
        return out.toString();
    }

    private static Map<String, Object> plain(MemorySection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            values.put(key, value instanceof MemorySection child ? plain(child) : value);
        }
        return values;
    }
}
