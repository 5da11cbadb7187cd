package de.garberel.lightVision.listener;

import de.garberel.lightVision.service.DarknessTrigger;
import de.garberel.lightVision.service.NightVisionService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/** Keeps night vision right as players join, quit, change world and respawn. */
public final class PlayerListener implements Listener {

    private final NightVisionService nightVision;
    private final DarknessTrigger darknessTrigger;

    public PlayerListener(NightVisionService nightVision, DarknessTrigger darknessTrigger) {
        this.nightVision = nightVision;
        this.darknessTrigger = darknessTrigger;
    }

    /** The trigger checks the player at once instead of waiting for its timer. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // handleJoin runs first so that, without remember-state, the stored state is already off
        // when the trigger checks it.
        nightVision.handleJoin(player);
        darknessTrigger.check(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears the trigger's flag, so a returning player waits for a check before getting
        // automatic night vision again.
        nightVision.setAuto(event.getPlayer(), false);
    }

    /** Night vision goes in a blacklisted world and comes back outside it. */
    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();

        nightVision.apply(player);
        darknessTrigger.check(player);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // The effect goes on a tick later, because effects given during the event are lost to the
        // respawn.
        nightVision.applyNextTick(event.getPlayer());
    }
}
