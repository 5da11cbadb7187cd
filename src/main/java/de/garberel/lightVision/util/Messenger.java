package de.garberel.lightVision.util;

import de.garberel.lightVision.config.PluginConfig;
import de.garberel.lightVision.libs.kyori.adventure.text.minimessage.MiniMessage;
import de.garberel.lightVision.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Central message sender. All text goes through MiniMessage → §-legacy. */
public final class Messenger {

    private static final int TITLE_FADE_IN_TICKS = 6;
    private static final int TITLE_STAY_TICKS = 30;
    private static final int TITLE_FADE_OUT_TICKS = 6;

    private final MiniMessage mm = MiniMessage.miniMessage();
    /**
     * Serializes to section-sign codes with hex colours in the repeated-x form, for example
     * §x§f§f§0§0§0§0 for #ff0000, which legacy chat and TextComponent.fromLegacyText can read.
     */
    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private final PluginConfig config;

    public Messenger(PluginConfig config) {
        this.config = config;
    }

    /** Parses a MiniMessage string to a §-legacy plain message (null is treated as empty). */
    public String parse(String raw) {
        return legacy.serialize(mm.deserialize(raw == null ? "" : raw));
    }

    /** Parses a MiniMessage string with a {@code placeholder → value} substitution. */
    public String parse(String raw, String placeholder, String value) {
        // The placeholder is substituted in the raw text before MiniMessage parsing, so a value
        // containing tags is parsed as markup too.
        String text = raw == null ? "" : raw;
        return parse(text.replace(placeholder, value));
    }

    /** Sends a parsed message to the player: action bar or chat, per {@link PluginConfig#actionbarMode}. */
    public void send(Player player, String rawMessage) {
        String text = parse(rawMessage);
        if (config.actionbarMode()) {
            // The action bar takes components, not a string, so the legacy text is turned back
            // into components here.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(text));
        } else {
            player.sendMessage(text);
        }
    }

    /** Sends a title to the player; respects {@link PluginConfig#showTitles}. */
    public void sendTitle(Player player, String rawTitle, String rawSubtitle) {
        if (!config.showTitles()) {
            return;
        }
        // Timings are in ticks: 6 in, 30 shown, 6 out, about 2.1 seconds in all at 20 ticks per
        // second.
        player.sendTitle(parse(rawTitle), parse(rawSubtitle),
                TITLE_FADE_IN_TICKS, TITLE_STAY_TICKS, TITLE_FADE_OUT_TICKS);
    }

    /** Sends a parsed message to any command sender (e.g. the console). */
    public void sendToSender(CommandSender sender, String rawMessage) {
        sender.sendMessage(parse(rawMessage));
    }

    /** Convenience: sends to a command sender, replacing one placeholder. */
    public void sendToSender(CommandSender sender, String rawMessage, String placeholder, String value) {
        sender.sendMessage(parse(rawMessage, placeholder, value));
    }
}
