/*
 * Drives the plugin through its commands, config and timers to check refusals and side settings:
 * console and permission limits, usage errors, unknown, bypassing, unblocked and already blocked
 * targets, blacklisted worlds, fade on and off, join without a remembered state, the night-only
 * window, action-bar output and a config value of the wrong type. Each test starts a fresh server
 * with an optional config, joins players, then compares the last line received or the placeholder
 * string "enabled auto active blocked".
 */
package de.garberel.lightVision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The rules and error paths that the jobs rest on. */
class LightVisionBranchesTest extends StandInTestBase {

    /**
     * Expected both when a subcommand lacks its player and when the state word is neither on nor
     * off.
     */
    private static final String USAGE =
            "chat: Usage: /lv, /lv <player> [on/off], /lv block <player>, /lv unblock <player>, /lv reload";

    @Test
    void commandRefusals() throws Exception {
        start(null);
        StandInPlayer admin = server.join("Admin", true);
        StandInPlayer op = server.join("Op", true);
        StandInPlayer bob = server.join("Bob", false);

        // Lines sent to the console carry no "chat:" prefix, unlike lines sent to a player.
        server.dispatch(server.console(), "lv");
        assertEquals("Console can't toggle its own night vision - specify a player.", last(server.console().received()));

        server.dispatch(bob, "lv reload");
        assertEquals("chat: You don't have permission to do that.", last(bob.received()));

        server.dispatch(admin, "lv block");
        assertEquals(USAGE, last(admin.received()));
        server.dispatch(admin, "lv Bob maybe");
        assertEquals(USAGE, last(admin.received()));

        server.dispatch(admin, "lv Nobody on");
        assertEquals("chat: Couldn't find that player. Are they online?", last(admin.received()));

        // A target joined with the flag set holds the bypass permission, so blocking is refused
        // and all four of its placeholders stay false.
        server.dispatch(admin, "lv block Op");
        assertEquals("chat: That player can't be blocked - they have the bypass permission.", last(admin.received()));
        assertEquals("false false false false", placeholders(op));

        server.dispatch(admin, "lv unblock Bob");
        assertEquals("chat: That player isn't blocked.", last(admin.received()));
        // The first block succeeds, and only the second reports the duplicate.
        server.dispatch(admin, "lv block Bob");
        server.dispatch(admin, "lv block Bob");
        assertEquals("chat: That player is already blocked.", last(admin.received()));

        // setNightVision returns false for a blocked player before storing anything, so the effect
        // never appears.
        server.dispatch(admin, "lv Bob on");
        assertEquals("chat: Bob is currently blocked, so nothing changed.", last(admin.received()));
        assertFalse(hasEndlessNightVision(bob));
    }

    @Test
    void blacklistedWorldRefusesSwitchingOn() throws Exception {
        start("settings:\n  world-blacklist: [world]\n");
        StandInPlayer admin = server.join("Admin", true);
        StandInPlayer bob = server.join("Bob", false);

        server.dispatch(bob, "lv");
        assertEquals("chat: Night vision is disabled in this world.", last(bob.received()));

        // Switching on in a blacklisted world returns false before the state is stored, so the
        // admin gets the generic failure line and the player has neither the effect nor an enabled
        // state.
        server.dispatch(admin, "lv Bob on");
        assertEquals("chat: Couldn't complete that action (player may be blocked or in a disabled world).", last(admin.received()));
        assertNull(nightVision(bob));
        assertEquals("false false false false", placeholders(bob));
    }

    @Test
    void fadeLetsNightVisionRunOutOrEndsItAtOnce() throws Exception {
        // Only the fade length is set here, so fading stays on: switching on and then off leaves a
        // five-tick timed effect in place of the endless one.
        start("settings:\n  fade:\n    duration-ticks: 5\n");
        StandInPlayer alice = server.join("Alice", false);
        server.dispatch(alice, "lv");
        server.dispatch(alice, "lv");
        assertEquals(5, nightVision(alice).getDuration());

        // With fade off, apply removes the endless effect and adds nothing after it.
        writeConfig("settings:\n  fade:\n    enabled: false\n");
        server.dispatch(server.console(), "lv reload");
        server.dispatch(alice, "lv");
        server.dispatch(alice, "lv");
        assertNull(nightVision(alice));
    }

    @Test
    void withoutRememberStateJoinResetsToOff() throws Exception {
        start("settings:\n  remember-state: false\n");
        StandInPlayer alice = server.join("Alice", false);
        server.dispatch(alice, "lv");
        server.quit(alice);

        // Without remember-state, handleJoin stores off before apply, so the rejoined player has
        // no endless effect; the check is not a null check because a fade may still be running.
        server.join("Alice", false);

        assertFalse(hasEndlessNightVision(alice));
        assertEquals("false false false false", placeholders(alice));
    }

    @Test
    void onlyAtNightWaitsForTheNight() throws Exception {
        start("settings:\n  darkness-trigger:\n    enabled: true\n    only-at-night: true\n");
        StandInPlayer alice = server.join("Alice", false);
        server.world("world").setLightLevel(alice.getLocation(), 0);

        // Night runs from 13000 to 23000 inclusive: 6000 is day, 12999 is one tick before and
        // 23001 one tick after, so isNight is false each time even in full darkness, while 13000
        // is the first night tick.
        for (long time : List.of(6_000L, 12_999L, 23_001L)) {
            server.world("world").setTime(time);
            server.tick(40);
            assertNull(nightVision(alice), "at " + time);
        }
        server.world("world").setTime(13_000L);
        server.tick(40);
        assertTrue(hasEndlessNightVision(alice));
    }

    @Test
    void actionBarModeAndNoTitles() throws Exception {
        // In action-bar mode both lines land on the action bar, and with titles off no title line
        // follows them.
        start("settings:\n  actionbar-mode: true\n  show-titles: false\n");
        StandInPlayer admin = server.join("Admin", true);
        StandInPlayer bob = server.join("Bob", false);

        server.dispatch(bob, "lv");
        server.dispatch(admin, "lv block Bob");

        assertEquals(List.of("action bar: Night vision on. Enjoy the view!",
                "action bar: A staff member just blocked you from using night vision."), bob.received());
        // The admin's list holds only the block confirmation, so joining sent the admin nothing.
        assertEquals(List.of("chat: Blocked Bob from using LightVision."), admin.received());
    }

    @Test
    void messageThatIsNotTextFallsBackToDefault() throws Exception {
        // A number where text is expected is logged as a warning, and the default reload line is
        // used.
        start("messages:\n  reload: 5\n");

        server.dispatch(server.console(), "lv reload");

        assertEquals("LightVision config reloaded.", last(server.console().received()));
        assertTrue(server.log().contains("[WARNING] [LightVision] config.yml: messages.reload is not text (5)"
                + " - put it in quotes. Using the default for now."));
    }
}
