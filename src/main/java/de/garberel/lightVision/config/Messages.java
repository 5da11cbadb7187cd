/*
 * Holds every player- and console-facing text of the plugin as raw tag-markup strings read from
 * the messages section of a FileConfiguration. load fills all fields in one pass, and each value
 * falls back to a built-in default when its key is missing or holds something other than text. The
 * getters only hand back what the last load stored, so they all return null until load has run
 * once. Texts are kept unparsed, and the <target> placeholder is left as written.
 */
package de.garberel.lightVision.config;

import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Every user-facing message, loaded from config.yml.
 */
public final class Messages {

    /**
     * Set at the start of each load, because string writes its warnings through it and would fail
     * if it were still null.
     */
    private Logger logger;

    private String on, off, otherOn, otherOff;
    private String blockedSelf, blockedTitle, blockedSubtitle;
    private String blockTarget, blockTargetTitle, blockTargetSubtitle;
    private String unblockTarget, unblockTargetTitle, unblockTargetSubtitle;
    private String noPermission, playerNotFound, reload, alreadyBlocked, notBlocked, worldBlacklisted, usage;

    private String blockedTargetOnly;
    private String actionFailed;
    private String cannotBypassBlock;
    private String playerBlockedFeedback;
    private String playerUnblockedFeedback;
    private String consoleNoSelfToggle;

    /**
     * Package-private, so it is reached through PluginConfig.reload. Each call overwrites every
     * field, so a later reload fully replaces earlier texts, including ones that have since been
     * removed from the file.
     */
    void load(FileConfiguration c, Logger logger) {
        // This must run before the first string call below, which may log.
        this.logger = logger;

        on  = string(c, "messages.on",  "<gradient:#55FF55:#00AA00>Night vision on. Enjoy the view!</gradient>");
        off = string(c, "messages.off", "<gradient:#FF5555:#AA0000>Night vision off. Welcome back to the dark.</gradient>");
        // Several defaults carry a <target> placeholder, which this class stores unchanged.
        otherOn  = string(c, "messages.other-on",  "<gray>Turned night vision <green>on</green> for <yellow><target></yellow>.</gray>");
        otherOff = string(c, "messages.other-off", "<gray>Turned night vision <red>off</red> for <yellow><target></yellow>.</gray>");

        blockedSelf         = string(c, "messages.blocked-self",         "<red>You've been blocked from using night vision. Take it up with staff.</red>");
        blockedTitle        = string(c, "messages.blocked-title",        "<gradient:#FF0000:#8B0000><bold>BLOCKED</bold></gradient>");
        blockedSubtitle     = string(c, "messages.blocked-subtitle",     "<gray>You can't use LightVision right now.</gray>");

        blockTarget         = string(c, "messages.block-target",         "<red>A staff member just blocked you from using night vision.</red>");
        blockTargetTitle    = string(c, "messages.block-target-title",   "<gradient:#FF0000:#8B0000><bold>BLOCKED</bold></gradient>");
        blockTargetSubtitle = string(c, "messages.block-target-subtitle","<gray>A staff member restricted your access.</gray>");

        unblockTarget         = string(c, "messages.unblock-target",        "<green>You've been unblocked. Night vision is available again.</green>");
        unblockTargetTitle    = string(c, "messages.unblock-target-title",  "<gradient:#55FF55:#00AA00><bold>UNBLOCKED</bold></gradient>");
        unblockTargetSubtitle = string(c, "messages.unblock-target-subtitle","<gray>You're free to use LightVision again.</gray>");

        noPermission      = string(c, "messages.no-permission",       "<red>You don't have permission to do that.</red>");
        playerNotFound    = string(c, "messages.player-not-found",    "<red>Couldn't find that player. Are they online?</red>");
        reload            = string(c, "messages.reload",              "<green>LightVision config reloaded.</green>");
        alreadyBlocked    = string(c, "messages.already-blocked",     "<yellow>That player is already blocked.</yellow>");
        notBlocked        = string(c, "messages.not-blocked",         "<yellow>That player isn't blocked.</yellow>");
        worldBlacklisted  = string(c, "messages.world-blacklisted",   "<red>Night vision is disabled in this world.</red>");
        usage             = string(c, "messages.usage",               "<yellow>Usage: /lv, /lv <player> [on/off], /lv block <player>, /lv unblock <player>, /lv reload</yellow>");

        // Shown when an action on another player changes nothing because they are blocked.
        blockedTargetOnly      = string(c, "messages.blocked-target-only",      "<yellow><target> is currently blocked, so nothing changed.</yellow>");
        actionFailed           = string(c, "messages.action-failed",            "<yellow>Couldn't complete that action (player may be blocked or in a disabled world).</yellow>");
        cannotBypassBlock      = string(c, "messages.cannot-bypass-block",      "<red>That player can't be blocked - they have the bypass permission.</red>");
        playerBlockedFeedback  = string(c, "messages.player-blocked-feedback",  "<green>Blocked <yellow><target></yellow> from using LightVision.</green>");
        playerUnblockedFeedback= string(c, "messages.player-unblocked-feedback","<green>Unblocked <yellow><target></yellow>.</green>");
        // This is the only default without markup tags.
        consoleNoSelfToggle    = string(c, "messages.console-no-self-toggle",   "Console can't toggle its own night vision - specify a player.");
    }

    /**
     * Resolves one message key. No value gives def; a String gives it as is; any other object logs
     * a warning and gives def. For example, "messages.reload: 5" written unquoted in YAML reads as
     * an Integer, so it logs "...messages.reload is not text (5)..." and keeps the built-in reload
     * text.
     */
    private String string(FileConfiguration c, String path, String def) {
        Object raw = c.get(path);
        // get yields null when the path has no value, which is the normal case for keys left out
        // of the file.
        if (raw == null) {
            return def;
        }
        // Only a real String is accepted. Numbers, booleans, lists and sections fall through to
        // the warning.
        if (raw instanceof String s) {
            return s;
        }
        // Non-text values are logged and replaced by the default.
        logger.warning("config.yml: " + path + " is not text (" + raw + ") - put it in quotes. Using the default for now.");
        return def;
    }

    /**
     * Each getter returns the value from the latest load and does no parsing or placeholder
     * filling.
     */
    public String on()  { return on; }
    public String off() { return off; }
    public String otherOn()  { return otherOn; }
    public String otherOff() { return otherOff; }

    public String blockedSelf()      { return blockedSelf; }
    public String blockedTitle()     { return blockedTitle; }
    public String blockedSubtitle()  { return blockedSubtitle; }

    public String blockTarget()         { return blockTarget; }
    public String blockTargetTitle()    { return blockTargetTitle; }
    public String blockTargetSubtitle() { return blockTargetSubtitle; }

    public String unblockTarget()         { return unblockTarget; }
    public String unblockTargetTitle()    { return unblockTargetTitle; }
    public String unblockTargetSubtitle() { return unblockTargetSubtitle; }

    public String noPermission()      { return noPermission; }
    public String playerNotFound()    { return playerNotFound; }
    public String reload()            { return reload; }
    public String alreadyBlocked()    { return alreadyBlocked; }
    public String notBlocked()        { return notBlocked; }
    public String worldBlacklisted()  { return worldBlacklisted; }
    public String usage()             { return usage; }

    public String blockedTargetOnly()      { return blockedTargetOnly; }
    public String actionFailed()           { return actionFailed; }
    public String cannotBypassBlock()      { return cannotBypassBlock; }
    public String playerBlockedFeedback()  { return playerBlockedFeedback; }
    public String playerUnblockedFeedback(){ return playerUnblockedFeedback; }
    public String consoleNoSelfToggle()    { return consoleNoSelfToggle; }
}
