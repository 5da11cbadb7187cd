// Stand-in for the Bukkit API (no registry here serves it): turns the commands of a plugin.yml into PluginCommands.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {

    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        for (String name : plugin.getDescription().getCommands().keySet()) {
            // Only the name is kept, while Bukkit also reads aliases, usage and permission.
            commands.add(new PluginCommand(name, plugin));
        }
        return commands;
    }
}
