/*
 * Walks the plugin through each feature as a user would: toggling by either command name,
 * switching other players, blocking and unblocking online and offline players, reloading, tab
 * completion, following join, quit, world change and respawn, the darkness trigger, the
 * placeholders and saving state. Assertions read received lines, the night-vision effect and the
 * placeholder string "enabled auto active blocked"; timing rests on advancing the server tick by
 * tick.
 */
package de.garberel.lightVision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** One test for each job, driven as players and the console would. */
class LightVisionJobsTest extends StandInTestBase {

    /**
     * Turns the trigger on with light level 4 and a 40-tick check; tests append keys to it, at two
     * spaces to stay under settings or at none for a new section.
     */
    private static final String TRIGGER = """
            settings:
              darkness-trigger:
                enabled: true
                light-level: 4
                check-interval-ticks: 40
            """;

    @Test
    void enablesAndDisables() throws Exception {
        start(null);
        StandInPlayer alice = server.join("Alice", false);

        // The default config is written on first start and includes the trigger section.
        assertTrue(Files.readString(dir.resolve("plugins/LightVision/config.yml")).contains("darkness-trigger:"));
        server.dispatch(alice, "lv");
        assertEquals("chat: Night vision on. Enjoy the view!", last(alice.received()));
        server.dispatch(alice, "lightvision");
        assertEquals("chat: Night vision off. Welcome back to the dark.", last(alice.received()));
        assertEquals("false false false false", placeholders(alice));
        assertTrue(Files.exists(dir.resolve("plugins/bStats/config.yml")));
        assertTrue(server.log().stream().noneMatch(line -> line.contains("Could not start bStats metrics")));

        // Switched on just before disabling, so the disable step has to write the player's id to
        // the data file.
        server.dispatch(alice, "lv");
        server.disable(plugin);
        assertTrue(Files.readString(dir.resolve("plugins/LightVision/data.yml")).contains(alice.getUniqueId() + ":"));
    }

    @Test
    void playerTogglesOwnNightVision() throws Exception {
        start(null);
        StandInPlayer alice = server.join("Alice", false);

        server.dispatch(alice, "/lv");
        assertTrue(hasEndlessNightVision(alice));
        assertEquals("chat: Night vision on. Enjoy the view!", last(alice.received()));

        // Switching off swaps the endless effect for a 20-tick fading one, which is gone after 20
        // more ticks.
        server.dispatch(alice, "/lv");
        assertEquals("chat: Night vision off. Welcome back to the dark.", last(alice.received()));
        assertEquals(20, nightVision(alice).getDuration());
        server.tick(20);
        assertNull(nightVision(alice));
    }

    @Test
    void adminSwitchesAnotherPlayer() throws Exception {
        start(null);
        StandInPlayer admin = server.join("Admin", true);
        StandInPlayer bob = server.join("Bob", false);

        // The lower-case name still finds the player, and both the admin and the target are told.
        server.dispatch(admin, "lv bob on");
        assertEquals("chat: Turned night vision on for Bob.", last(admin.received()));
        assertEquals("chat: Night vision on. Enjoy the view!", last(bob.received()));
        assertTrue(hasEndlessNightVision(bob));

        // With no state word the stored state is flipped, here from on to off.
        server.dispatch(server.console(), "lv Bob");
        assertEquals("Turned night vision off for Bob.", last(server.console().received()));
        assertFalse(hasEndlessNightVision(bob));

        server.dispatch(admin, "lv Bob off");
        assertEquals("chat: Turned night vision off for Bob.", last(admin.received()));
    }

    @Test
    void adminBlocksPlayer() throws Exception {
        start(null);
        StandInPlayer admin = server.join("Admin", true);
        StandInPlayer bob = server.join("Bob", false);
        server.dispatch(bob, "lv");

        server.dispatch(admin, "lv block Bob");

        assertEquals("chat: Blocked Bob from using LightVision.", last(admin.received()));
        // Index 0 is the earlier "on" line; blocking then sends a chat line followed by a title.
        assertEquals(List.of("chat: A staff member just blocked you from using night vision.",
                "title: BLOCKED / A staff member restricted your access."), bob.received().subList(1, 3));
        assertFalse(hasEndlessNightVision(bob));
        assertEquals("false false false true", placeholders(bob));

        // A blocked player's own toggle answers with a chat line and then a title, so the title is
        // last.
        server.dispatch(bob, "lv");
        assertEquals("title: BLOCKED / You can't use LightVision right now.", last(bob.received()));
        assertFalse(hasEndlessNightVision(bob));
    }

    @Test
    void adminUnblocksOnlineAndOfflinePlayers() throws Exception {
        start(null);
        StandInPlayer admin = server.join("Admin", true);
        StandInPlayer bob = server.join("Bob", false);
        StandInPlayer carol = server.join("Carol", false);
        StandInPlayer dave = server.join("Dave", false);
        for (String name : List.of("Bob", "Carol", "Dave")) {
            server.dispatch(admin, "lv block " + name);
        }
        // Two blocked players leave, so unblocking must also work offline, once by a lower-case
        // name and once by unique id; offline targets get no message.
        server.quit(carol);
        server.quit(dave);

        server.dispatch(admin, "lv unblock Bob");
        assertEquals("title: UNBLOCKED / You're free to use LightVision again.", last(bob.received()));
        server.dispatch(admin, "lv unblock carol");
        assertEquals("chat: Unblocked carol.", last(admin.received()));
        server.dispatch(admin, "lv unblock " + dave.getUniqueId());
        assertEquals("chat: Unblocked " + dave.getUniqueId() + ".", last(admin.received()));

        for (StandInPlayer player : List.of(bob, carol, dave)) {
            assertEquals("false false false false", placeholders(player));
        }
    }

    @Test
    void reloadPicksUpChangedConfig() throws Exception {
        start(null);
        StandInPlayer admin = server.join("Admin", true);
        // The default config leaves the trigger off, so 100 ticks in full darkness give nothing.
        server.world("world").setLightLevel(admin.getLocation(), 0);
        server.tick(100);
        assertNull(nightVision(admin));

        writeConfig(TRIGGER + "messages:\n  reload: 'Reloaded!'\n");
        // Reload restarts the trigger with the new 40-tick timer and replaces the reload message.
        server.dispatch(admin, "lv reload");

        assertEquals("chat: Reloaded!", last(admin.received()));
        server.tick(40);
        assertTrue(hasEndlessNightVision(admin));
    }

    @Test
    void tabCompletesForAdminsOnly() throws Exception {
        start(null);
        StandInPlayer admin = server.join("Admin", true);
        StandInPlayer bob = server.join("Bob", false);

        // An admin gets the subcommands followed by the online names; a player without permission
        // gets an empty list.
        assertEquals(List.of("block", "unblock", "reload", "Admin", "Bob"), server.tabComplete(admin, "lv "));
        assertEquals(List.of("Admin", "Bob"), server.tabComplete(admin, "lv unblock "));
        assertEquals(List.of("on", "off"), server.tabComplete(admin, "lightvision Bob "));
        assertEquals(List.of(), server.tabComplete(bob, "lv "));
    }

    @Test
    void followsJoinQuitWorldChangeAndRespawn() throws Exception {
        // The blacklist entry differs in case from the world moved to below, and the test expects
        // it to match.
        start(TRIGGER + "  world-blacklist: [World_Nether]\n");
        StandInPlayer alice = server.join("Alice", false);
        server.dispatch(alice, "lv");
        server.quit(alice);
        // The effect is removed while the player is offline, so only the join handling can give it
        // back.
        alice.removePotionEffect(PotionEffectType.NIGHT_VISION);

        server.join("Alice", false);
        assertTrue(hasEndlessNightVision(alice));

        // apply takes the endless effect away in the blacklisted world and gives it back on
        // return.
        server.moveTo(alice, "world_nether");
        assertFalse(hasEndlessNightVision(alice));
        server.moveTo(alice, "world");
        assertTrue(hasEndlessNightVision(alice));

        // A respawn clears effects and the plugin applies again one tick later, so no effect
        // exists until that tick.
        server.dieAndRespawn(alice);
        assertNull(nightVision(alice));
        server.tick(1);
        assertTrue(hasEndlessNightVision(alice));

        server.world("world").setLightLevel(alice.getLocation(), 0);
        // The joining player is checked at once in the same darkness, so auto is on without
        // waiting for the timer; quitting takes auto away again.
        StandInPlayer bob = server.join("Bob", false);
        assertEquals("false true true false", placeholders(bob));
        server.quit(bob);
        assertEquals("false false false false", placeholders(bob));
    }

    @Test
    void darknessTriggerGivesAndTakesNightVision() throws Exception {
        start(TRIGGER);
        StandInPlayer alice = server.join("Alice", false);
        server.world("world").setLightLevel(alice.getLocation(), 4);

        // The timer first runs after one full interval: nothing at 39 ticks, the effect at 40,
        // since light 4 is within level 4; no message is sent.
        server.tick(39);
        assertNull(nightVision(alice));
        server.tick(1);
        assertTrue(hasEndlessNightVision(alice));
        assertTrue(alice.received().isEmpty());

        // Light 5 is above level 4, so the next check takes the endless effect away; a fade may
        // still be left.
        server.world("world").setLightLevel(alice.getLocation(), 5);
        server.tick(40);
        assertFalse(hasEndlessNightVision(alice));
        assertTrue(alice.received().isEmpty());
    }

    @Test
    void placeholdersShowEachState() throws Exception {
        start(TRIGGER);
        StandInPlayer admin = server.join("Admin", true);
        StandInPlayer bob = server.join("Bob", false);
        StandInPlayer carol = server.join("Carol", false);
        // The admin's manual switch makes enabled and active true, and check skips a player
        // already on by hand, so auto stays false.
        server.dispatch(admin, "lv");
        server.dispatch(admin, "lv block Bob");
        server.moveTo(carol, "caves");
        server.world("caves").setLightLevel(carol.getLocation(), 0);
        server.tick(40);

        assertEquals("true false true false", placeholders(admin));
        assertEquals("false false false true", placeholders(bob));
        // The unknown parameter stays as written, which the placeholder replacement does when the
        // expansion answers null.
        assertEquals("false true true false %lightvision_other%",
                placeholders(carol) + " " + PlaceholderAPI.setPlaceholders(carol, "%lightvision_other%"));
    }

    @Test
    void keepsStateAcrossRestartAndAutosavesOnlyChanges() throws Exception {
        start(null);
        StandInPlayer alice = server.join("Alice", false);
        Path data = dir.resolve("plugins/LightVision/data.yml");

        // 1200 ticks without any change leave the data file empty; awaitAsync waits for any
        // background save first.
        server.tick(1200);
        server.scheduler().awaitAsync();
        assertEquals(0, Files.size(data));

        server.dispatch(alice, "lv");
        server.tick(1200);
        server.scheduler().awaitAsync();
        assertTrue(Files.readString(data).contains(alice.getUniqueId() + ":"));

        server.disable(plugin);
        alice.removePotionEffect(PotionEffectType.NIGHT_VISION);
        // On enable every online player's effect is matched to the saved state, bringing back the
        // endless effect removed while disabled.
        server.enable(plugin);
        assertTrue(hasEndlessNightVision(alice));
        assertEquals("true false true false", placeholders(alice));
    }
}
