/*
 * Checks that upgrading a user's config against the shipped text adds only the missing keys with
 * their comments, keeps the user's values, comments and indentation, bumps the version and saves a
 * backup, and that a second run or list items change nothing.
 */
package de.garberel.lightVision.libs.updaterapi.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigUpgraderTest {

    private static final String SHIPPED = """
            version: 2
            settings:
              fade: true
              # New in version 2.
              light-level: 4

            # Worlds without night vision.
            worlds:
              - nether
            """;

    @TempDir
    Path dir;

    @Test
    void upgradesAnOldFileAndLeavesACurrentOneAlone() throws Exception {
        Path user = dir.resolve("config.yml");
        // Four-space indentation and an inline comment, which the upgrade has to keep.
        String old = "version: 1\nsettings:\n    fade: false # mine\n";
        Files.writeString(user, old);

        ConfigUpgrader.Result result = ConfigUpgrader.upgrade(user, SHIPPED, 2);

        // The new top-level section is listed before the nested key; the nested key goes inside
        // settings at the user's four-space indent, after a blank line and with its comment.
        assertEquals(List.of("worlds", "settings.light-level"), result.added());
        assertTrue(result.versionBumped());
        String upgraded = Files.readString(user);
        assertTrue(upgraded.startsWith("version: 2\nsettings:\n    fade: false # mine\n\n    # New in version 2.\n    light-level: 4\n"));
        assertTrue(upgraded.endsWith("\n# Worlds without night vision.\nworlds:\n  - nether\n"));
        assertEquals(old, Files.readString(dir.resolve("config.yml.bak")));

        // Deleting the backup lets the second run show that no backup is made when nothing
        // changes.
        Files.delete(dir.resolve("config.yml.bak"));
        assertFalse(ConfigUpgrader.upgrade(user, SHIPPED, 2).changedAnything());
        assertEquals(upgraded, Files.readString(user));
        assertFalse(Files.exists(dir.resolve("config.yml.bak")));
    }

    @Test
    void leavesTheItemsOfAListOfMappingsAlone() throws Exception {
        Path user = dir.resolve("config.yml");
        String mine = "version: 2\nrewards:\n  - name: pear\n";
        Files.writeString(user, mine);

        // The shipped list item has an extra key, which is not merged into the user's item.
        assertFalse(ConfigUpgrader.upgrade(user, "version: 2\nrewards:\n  - name: apple\n    amount: 1\n", 2).changedAnything());
        assertEquals(mine, Files.readString(user));
    }
}
