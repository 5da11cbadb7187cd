package de.garberel.lightVision.service;

import de.garberel.lightVision.config.Messages;
import de.garberel.lightVision.config.PluginConfig;
import de.garberel.lightVision.storage.PlayerDataStore;
import de.garberel.lightVision.util.Messenger;
import de.garberel.lightVision.util.SchedulerAdapter;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Gives and takes the night-vision effect, switched by hand or by the darkness trigger, and
 * blocks and unblocks players.
 */
public final class NightVisionService {

    private final SchedulerAdapter scheduler;
    private final PluginConfig config;
    private final PlayerDataStore data;
    private final Messenger messenger;

    /** Players who have night vision from the darkness trigger right now. Not saved. */
    private final Set<UUID> autoEnabled = ConcurrentHashMap.newKeySet();

    public NightVisionService(SchedulerAdapter scheduler, PluginConfig config, PlayerDataStore data, Messenger messenger) {
        this.scheduler = scheduler;
        this.config = config;
        this.data = data;
        this.messenger = messenger;
    }

    /**
     * Switches night vision by hand. A null state flips the stored one. Returns false, and
     * changes nothing, for a blocked player or for switching on in a blacklisted world.
     */
    public boolean setNightVision(Player player, Boolean state, boolean notify) {
        Messages msg = config.messages();
        UUID uuid = player.getUniqueId();

        if (data.isBlocked(uuid)) {
            if (notify) {
                messenger.send(player, msg.blockedSelf());
                messenger.sendTitle(player, msg.blockedTitle(), msg.blockedSubtitle());
            }
            return false;
        }

        // A null state flips the stored state: on becomes off and off becomes on.
        boolean on = state != null ? state : !data.isOn(uuid);

        // Switching off is still allowed in a blacklisted world.
        if (on && config.isWorldBlacklisted(player.getWorld())) {
            if (notify) {
                messenger.send(player, msg.worldBlacklisted());
            }
            return false;
        }

        // Stored before the effect changes, so callers reading isOn afterwards see the new state.
        data.setState(uuid, on);
        apply(player);

        if (notify) {
            messenger.send(player, on ? msg.on() : msg.off());
        }
        return true;
    }

    /** Blocks the player and switches off their night vision, by hand or automatic. */
    public void block(Player player) {
        Messages msg = config.messages();
        UUID uuid = player.getUniqueId();

        // The stored state is set off and the automatic flag is dropped before apply, so
        // unblocking later does not bring night vision back.
        data.block(uuid);
        data.setState(uuid, false);
        autoEnabled.remove(uuid);
        apply(player);

        messenger.send(player, msg.blockTarget());
        messenger.sendTitle(player, msg.blockTargetTitle(), msg.blockTargetSubtitle());
    }

    /** Unblocks the player; only an online player (not null) is told. */
    public void unblock(UUID uuid, Player player) {
        Messages msg = config.messages();

        // There is no apply here, because block already left the state off.
        data.unblock(uuid);

        if (player != null) {
            messenger.send(player, msg.unblockTarget());
            messenger.sendTitle(player, msg.unblockTargetTitle(), msg.unblockTargetSubtitle());
        }
    }

    public void runFor(Player player, Runnable runnable) {
        scheduler.runFor(player, runnable);
    }

    /** Makes every online player's effect match their state, at enable and after a reload. */
    public void refreshOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            scheduler.runFor(player, () -> apply(player));
        }
    }

    public boolean isAutoEnabled(UUID uuid) {
        return autoEnabled.contains(uuid);
    }

    /** Gives or takes the darkness trigger's night vision, without a message. */
    public void setAuto(Player player, boolean on) {
        // add and remove report whether the set changed. Repeated timer checks with the same
        // result therefore never re-apply the effect.
        boolean changed = on ? autoEnabled.add(player.getUniqueId()) : autoEnabled.remove(player.getUniqueId());

        if (changed) {
            apply(player);
        }
    }

    /** On join the stored state is kept with settings.remember-state, and reset to off without it. */
    public void handleJoin(Player player) {
        if (!config.rememberState()) {
            data.setState(player.getUniqueId(), false);
        }
        apply(player);
    }

    /** Gives the effect back one tick later, for a respawn, which clears effects. */
    public void applyNextTick(Player player) {
        scheduler.runAtEntityLater(player, () -> apply(player), 1L);
    }

    /**
     * Gives the effect to a player who has night vision on by hand or automatically, is not
     * blocked and is not in a blacklisted world, and takes it from anyone else. Only the endless
     * effect this plugin gives is taken: with settings.fade it is left to run out, and a timed
     * effect, such as a potion's or a fade already running, stays.
     */
    public void apply(Player player) {
        UUID uuid = player.getUniqueId();
        // Being on by hand or automatically gives the effect, but a block or a blacklisted world
        // always wins.
        boolean wanted = (data.isOn(uuid) || autoEnabled.contains(uuid))
                && !data.isBlocked(uuid)
                && !config.isWorldBlacklisted(player.getWorld());

        if (wanted) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, PotionEffect.INFINITE_DURATION, 0, false, false));
            return;
        }

        PotionEffect current = player.getPotionEffect(PotionEffectType.NIGHT_VISION);

        // Only an endless effect counts as this plugin's, so an endless effect from elsewhere is
        // taken as well.
        if (current == null || !current.isInfinite()) {
            return;
        }

        // Removed first, because a shorter effect added on top of a longer one would not replace it.
        player.removePotionEffect(PotionEffectType.NIGHT_VISION);

        if (config.fadeEnabled()) {
            // With the default the effect runs for 20 ticks after switching off; with
            // duration-ticks 5 it runs for 5.
            player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, config.fadeDurationTicks(), 0, false, false));
        }
    }
}
