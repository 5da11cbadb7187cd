/*
 * Handles the lv and lightvision commands and their tab completion. With no arguments a player
 * toggles their own night vision, while reload, block and unblock are admin subcommands. Any other
 * first argument is taken as an online player's name to toggle, optionally forced with on or off.
 * Each action checks permissions and the block list in PlayerDataStore before delegating to
 * NightVisionService, and feedback goes through the Messenger using message templates from the
 * config.
 */
package de.garberel.lightVision.command;

import de.garberel.lightVision.config.Messages;
import de.garberel.lightVision.config.PluginConfig;
import de.garberel.lightVision.service.DarknessTrigger;
import de.garberel.lightVision.service.NightVisionService;
import de.garberel.lightVision.storage.PlayerDataStore;
import de.garberel.lightVision.util.Messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class LightVisionCommand implements CommandExecutor, TabCompleter {

    private static final String PERM_USE = "lv.use";
    private static final String PERM_ADMIN = "lv.admin";
    private static final String PERM_BYPASS_BLOCK = "lv.bypass.block";
    private static final String TARGET_PLACEHOLDER = "<target>";

    private final PluginConfig config;
    private final PlayerDataStore data;
    private final NightVisionService nightVision;
    private final DarknessTrigger darknessTrigger;
    private final Messenger messenger;

    public LightVisionCommand(PluginConfig config,
                              PlayerDataStore data,
                              NightVisionService nightVision,
                              DarknessTrigger darknessTrigger,
                              Messenger messenger) {

        this.config = config;
        this.data = data;
        this.nightVision = nightVision;
        this.darknessTrigger = darknessTrigger;
        this.messenger = messenger;
    }


    /**
     * Every branch returns true, so Bukkit never prints the plugin.yml usage, and usage errors are
     * sent through the configured messages instead. Subcommand names are matched before player
     * names, so a player named block, unblock or reload cannot be toggled this way.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (args.length == 0) {
            return toggleSelf(sender);
        }

        return switch (args[0].toLowerCase()) {
            case "reload" -> reload(sender);
            case "block" -> block(sender, args);
            case "unblock" -> unblock(sender, args);

            default -> toggleOther(sender, args);
        };
    }

    private boolean toggleSelf(CommandSender sender) {
        Messages msg = config.messages();

        // The console gets the raw message through sendMessage rather than the Messenger.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(msg.consoleNoSelfToggle());
            return true;
        }

        if (!player.hasPermission(PERM_USE)) {
            messenger.sendToSender(sender, msg.noPermission());
            return true;
        }

        // Null requests no particular state, the same as naming a player without on or off.
        nightVision.setNightVision(player, null, true);
        return true;
    }


    private boolean reload(CommandSender sender) {

        if (!hasAdmin(sender)) { return true;
        }

        // The config is reloaded first so the restarted trigger and the refreshed players both
        // read the new values.
        config.reload();
        darknessTrigger.restart();
        nightVision.refreshOnlinePlayers();

        messenger.sendToSender(sender, config.messages().reload());
        return true;
    }

    private boolean block(CommandSender sender, String[] args) {
        Messages msg = config.messages();

        if (!hasAdmin(sender)) { return true;
        }


        if (args.length < 2) {
            messenger.sendToSender(sender, msg.usage());
            return true;
        }

        // Unlike unblock, blocking only accepts a player who is currently online.
        Player target = Bukkit.getPlayerExact(args[1]);

        if (target == null) {
            messenger.sendToSender(sender, msg.playerNotFound());
            return true;
        }

        if (target.hasPermission(PERM_BYPASS_BLOCK)) {
            messenger.sendToSender(sender, msg.cannotBypassBlock());
            return true;
        }

        if (data.isBlocked(target.getUniqueId())) {
            messenger.sendToSender(sender, msg.alreadyBlocked());
            return true;
        }

        nightVision.runFor(target, () -> nightVision.block(target));
        messenger.sendToSender(sender, msg.playerBlockedFeedback(), TARGET_PLACEHOLDER, target.getName());
        return true;
    }

    private boolean unblock(CommandSender sender, String[] args) {
        Messages msg = config.messages();

        if (!hasAdmin(sender)) { return true;
        }

        if (args.length < 2) {
            messenger.sendToSender(sender, msg.usage());
            return true;
        }

        Player targetOnline = Bukkit.getPlayerExact(args[1]);
        // Offline players can still be unblocked, resolved by name or UUID through resolveOffline.
        UUID targetUuid = (targetOnline != null) ? targetOnline.getUniqueId() : resolveOffline(args[1]);

        if (targetUuid == null) {
            messenger.sendToSender(sender, msg.playerNotFound());
            return true;
        }

        if (!data.isBlocked(targetUuid)) {
            messenger.sendToSender(sender, msg.notBlocked());
            return true;
        }

        // With the target offline there is no Player object, so unblock gets null and is called
        // directly rather than through runFor.
        if (targetOnline != null) {
            nightVision.runFor(targetOnline, () -> nightVision.unblock(targetUuid, targetOnline));
        } else {
            nightVision.unblock(targetUuid, null);
        }

        // The feedback echoes args[1] exactly as typed, which may be a UUID string rather than a
        // name.
        messenger.sendToSender(sender, msg.playerUnblockedFeedback(), TARGET_PLACEHOLDER, args[1]);
        return true;
    }

    private boolean toggleOther(CommandSender sender, String[] args) {
        Messages msg = config.messages();

        if (!hasAdmin(sender)) {
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);

        if (target == null) {
            messenger.sendToSender(sender, msg.playerNotFound());
            return true;
        }

        // Stays null without a second argument. On or off in any case forces the state, and
        // anything else is a usage error.
        Boolean forceState = null;

        if (args.length >= 2) {

            if (args[1].equalsIgnoreCase("on")) {
                forceState = true;

            } else if (args[1].equalsIgnoreCase("off")) {
                forceState = false;

            } else {
                messenger.sendToSender(sender, msg.usage());
                return true;
            }
        }

        // The block check runs after argument parsing, so a bad on/off argument reports usage
        // before the block is noticed.
        if (data.isBlocked(target.getUniqueId())) {
            messenger.sendToSender(sender, msg.blockedTargetOnly(), TARGET_PLACEHOLDER, target.getName());
            return true;
        }

        // forceState is reassigned above and so is not effectively final, but this copy can be
        // captured by the lambda.
        Boolean state = forceState;

        nightVision.runFor(target, () -> {

            if (nightVision.setNightVision(target, state, true)) {

                // The message is chosen from the stored state after the call, so a request with a
                // null state still reports whether night vision ended on or off.
                String feedback = data.isOn(target.getUniqueId()) ? msg.otherOn() : msg.otherOff();

                messenger.sendToSender(sender, feedback, TARGET_PLACEHOLDER, target.getName());
            } else {
                messenger.sendToSender(sender, msg.actionFailed());
            }
        });
        return true;
    }

    /**
     * Tries three lookups in order: an online exact match, then any player the server has seen
     * whose name matches ignoring case, then the input parsed as a UUID. For example, an offline
     * Steve who once joined resolves through getOfflinePlayers, while a never-seen name that is
     * not UUID text yields null.
     */
    private UUID resolveOffline(String input) {
        Player online = Bukkit.getPlayerExact(input);

        if (online != null) {
            return online.getUniqueId();
        }

        for (OfflinePlayer known : Bukkit.getOfflinePlayers()) {

            if (input.equalsIgnoreCase(known.getName())) {
                return known.getUniqueId();
            }
        }

        try {
            return UUID.fromString(input);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Sends the no-permission message itself, so callers only need to return.
     */
    private boolean hasAdmin(CommandSender sender) {

        if (sender.hasPermission(PERM_ADMIN)) {
            return true;
        }

        messenger.sendToSender(sender, config.messages().noPermission());
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {

        List<String> result = new ArrayList<>();

        // Non-admins get no suggestions, even though lv.use lets them run the bare command.
        if (!sender.hasPermission(PERM_ADMIN)) {
            return result;
        }

        // The first argument suggests the subcommands plus online names. The second suggests names
        // after block or unblock, and otherwise on and off for a player toggle. Suggestions are
        // not filtered by what was already typed.
        if (args.length == 1) {

            result.add("block");
            result.add("unblock");
            result.add("reload");

            addOnlinePlayers(result);

        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();

            if (sub.equals("block") || sub.equals("unblock")) {
                addOnlinePlayers(result);

            } else {
                result.add("on");
                result.add("off");
            }
        }
        return result;
    }

    private void addOnlinePlayers(List<String> result) {

        for (Player player : Bukkit.getOnlinePlayers()) {
            result.add(player.getName());
        }
    }

}
