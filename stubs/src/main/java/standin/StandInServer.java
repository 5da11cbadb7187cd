// Stand-in for a Minecraft server (none can be had here): loads a plugin from its plugin.yml, with PlaceholderAPI's
// stand-in beside it, and keeps players, worlds, commands, listeners and the log. Ticks pass when asked, on the caller's thread.
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server, PluginManager {

    private static final String MAIN_WORLD = "world";

    private final File pluginsFolder;
    private final JavaPluginLoader loader;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, PermissionDefault> permissions = new ConcurrentHashMap<>();
    private final Map<Listener, Plugin> listeners = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> known = new LinkedHashMap<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Console console = new Console();

    /** A server whose plugins folder is workDir/plugins. It becomes the server that Bukkit hands on to. */
    public StandInServer(File workDir) {
        this.pluginsFolder = new File(workDir, "plugins");
        this.loader = new JavaPluginLoader(this, pluginsFolder);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " " + record.getThrown());
                log.add(line);
                System.out.println(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        plugins.put("PlaceholderAPI", new PlaceholderAPIPlugin(new File(pluginsFolder, "PlaceholderAPI")));
    }

    /** Loads the plugin in a jar or a folder of classes, registers its commands and permissions, and enables it. */
    public Plugin start(File file) throws Exception {
        Plugin plugin = loader.loadPlugin(file);
        plugins.put(plugin.getDescription().getName(), plugin);
        for (Permission permission : plugin.getDescription().getPermissions()) {
            permissions.put(permission.getName(), permission.getDefault());
        }
        for (Command command : PluginCommandYamlParser.parse(plugin)) {
            commands.put(command.getName().toLowerCase(), (PluginCommand) command);
        }
        enable(plugin);
        return plugin;
    }

    /** Plugins named in its softdepend that are loaded are enabled first. */
    public void enable(Plugin plugin) {
        // Only softdepend is followed. Bukkit also enables depend plugins first and does not load
        // a plugin whose depend is missing.
        for (String name : plugin.getDescription().getSoftDepend()) {
            Plugin depend = plugins.get(name);
            if (depend != null && depend != plugin && !depend.isEnabled()) {
                enable(depend);
            }
        }
        Logger.getLogger("Server").info("Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
        loader.enablePlugin(plugin);
    }

    /** Disables the plugin, cancels its tasks and drops its listeners. */
    public void disable(Plugin plugin) {
        Logger.getLogger("Server").info("Disabling " + plugin.getDescription().getName());
        loader.disablePlugin(plugin);
        scheduler.cancelTasks(plugin);
        listeners.values().removeIf(owner -> owner == plugin);
    }

    /** Disables every plugin that was loaded from a file, and waits for their async tasks. */
    public void stop() throws InterruptedException {
        for (Plugin plugin : plugins.values()) {
            if (!(plugin instanceof PlaceholderAPIPlugin) && plugin.isEnabled()) {
                disable(plugin);
            }
        }
        scheduler.awaitAsync();
    }

    public List<String> log() {
        return log;
    }

    public Console console() {
        return console;
    }

    public StandInScheduler scheduler() {
        return scheduler;
    }

    PermissionDefault permissionDefault(String permission) {
        return permissions.getOrDefault(permission, Permission.DEFAULT_PERMISSION);
    }

    /** Ticks pass: due tasks run, then every online player's effects count down. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
            for (StandInPlayer player : online.values()) {
                player.tickEffects();
            }
        }
    }

    // ---- players and worlds

    /** A player joins, at the main world's spawn the first time. The same name always has the same UUID, as offline mode gives. */
    public StandInPlayer join(String name, boolean op) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = known.computeIfAbsent(uuid, id -> new StandInPlayer(this, name, id, spawn()));
        player.setOp(op);
        online.put(name.toLowerCase(), player);
        System.out.println(name + " joined the game");
        callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    public void quit(StandInPlayer player) {
        online.remove(player.getName().toLowerCase());
        System.out.println(player.getName() + " left the game");
        callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
    }

    /** The player dies, losing every effect, and respawns at the main world's spawn. */
    public void dieAndRespawn(StandInPlayer player) {
        System.out.println(player.getName() + " died");
        player.clearEffects();
        callEvent(new PlayerRespawnEvent(player, spawn(), false));
        // The event's respawn location is not read. The player always goes to the main spawn, even
        // if a listener changed it.
        player.teleport(spawn());
    }

    public StandInWorld world(String name) {
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }

    /** Moves the player to the spawn of the named world. */
    public void moveTo(StandInPlayer player, String worldName) {
        player.teleport(new Location(world(worldName), 0, 64, 0));
    }

    private Location spawn() {
        return new Location(world(MAIN_WORLD), 0, 64, 0);
    }

    // ---- commands

    /** Runs a command line, with or without its slash, as the sender. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The suggestions for the last word of a command line; a line ending in a space asks for a new word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // ---- events

    /** Hands the event to each @EventHandler method of a registered listener that takes its type. */
    public void callEvent(Object event) {
        // Listeners run in registration order. EventPriority and ignoreCancelled are not honoured,
        // unlike Bukkit.
        for (Listener listener : listeners.keySet()) {
            // getMethods sees only public methods, so a non-public @EventHandler is skipped here,
            // though Bukkit calls it.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                                + " to " + listeners.get(listener).getDescription().getName(), e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit refuses a listener from a plugin that is not enabled; this stub takes any.
        listeners.put(listener, plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    // ---- the rest of Server

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        // A fixed value, unlike a real server, which reports its own build.
        return "stand-in (MC: 1.21)";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().toArray(new OfflinePlayer[0]);
    }

    /** The online player of that name, whatever its case. */
    @Override
    public StandInPlayer getPlayerExact(String name) {
        return online.get(name.toLowerCase());
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** The server console: it has every permission and prints what it is sent. */
    public static final class Console implements CommandSender {

        private final List<String> received = new ArrayList<>();

        @Override
        public void sendMessage(String message) {
            String text = ChatColor.stripColor(message);
            received.add(text);
            System.out.println("CONSOLE <- " + text);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        public List<String> received() {
            return received;
        }
    }
}
