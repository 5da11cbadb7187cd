// Stand-in for a Minecraft server's player (none can be had here): prints and keeps what it receives, and holds potion effects that count down with the ticks.
package standin;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    /** Each line as "chat: text", "action bar: text" or "title: title / subtitle", without colours. */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile boolean op;
    private volatile Location location;

    StandInPlayer(StandInServer server, String name, UUID uuid, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    void setOp(boolean op) {
        this.op = op;
    }

    /** The plugin.yml default of the permission decides, and for one that no plugin declares, being an op. */
    @Override
    public boolean hasPermission(String permission) {
        return server.permissionDefault(permission).getValue(op);
    }

    public List<String> received() {
        return received;
    }

    private void receive(String channel, String text) {
        received.add(channel + ": " + text);
        System.out.println(name + " <- " + channel + ": " + text);
    }

    @Override
    public void sendMessage(String message) {
        receive("chat", ChatColor.stripColor(message));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade and stay times are ignored; only the text is kept.
        receive("title", ChatColor.stripColor(title) + " / " + ChatColor.stripColor(subtitle));
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                receive(position == ChatMessageType.ACTION_BAR ? "action bar" : "chat", BaseComponent.toPlainText(components));
            }
        };
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean teleport(Location target) {
        // No PlayerTeleportEvent is fired, so no listener can cancel or redirect the move, unlike
        // Bukkit; it always returns true.
        World from = getWorld();
        location = target;
        if (from != target.getWorld()) {
            server.callEvent(new PlayerChangedWorldEvent(this, from));
        }
        return true;
    }

    /** A new effect of a type replaces the one the player has. */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public Map<PotionEffectType, PotionEffect> effects() {
        return effects;
    }

    /** Dying takes every effect away. */
    void clearEffects() {
        effects.clear();
    }

    /** One tick off every effect that is not endless; one that reaches zero ends. */
    void tickEffects() {
        for (PotionEffect effect : effects.values()) {
            if (effect.isInfinite()) {
                continue;
            }
            int left = effect.getDuration() - 1;
            if (left <= 0) {
                effects.remove(effect.getType());
            } else {
                effects.put(effect.getType(), new PotionEffect(effect.getType(), left,
                        effect.getAmplifier(), effect.isAmbient(), effect.hasParticles()));
            }
        }
    }
}
