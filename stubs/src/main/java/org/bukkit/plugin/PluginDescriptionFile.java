// Stand-in for the Bukkit API (no registry here serves it): what a plugin.yml says of its plugin.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads the name, version, main class, commands, softdepend and permissions from a plugin.yml.
 * When the name, version or main key is missing, it is stored as the text "null", where Bukkit
 * throws InvalidDescriptionException.
 */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<String> softDepend = new ArrayList<>();
    private final List<Permission> permissions = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> yaml = new Yaml().load(stream);
        this.name = String.valueOf(yaml.get("name"));
        this.version = String.valueOf(yaml.get("version"));
        this.main = String.valueOf(yaml.get("main"));
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, details) -> commands.put(String.valueOf(command),
                    details instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of()));
        }
        if (yaml.get("softdepend") instanceof List<?> names) {
            names.forEach(depend -> softDepend.add(String.valueOf(depend)));
        }
        if (yaml.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((permission, details) -> {
                Object value = details instanceof Map<?, ?> map ? map.get("default") : null;
                PermissionDefault byDefault = value == null ? null : PermissionDefault.getByName(String.valueOf(value));
                permissions.add(new Permission(String.valueOf(permission),
                        byDefault != null ? byDefault : Permission.DEFAULT_PERMISSION));
            });
        }
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
