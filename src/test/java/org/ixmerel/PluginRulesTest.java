/*
 * Checks the rules behind the plug-in's jobs on a test server whose config.yml is written from
 * CONFIG, so each WorldGuard region in TestServer.REGIONS has a known type and permission. Most
 * tests first join three players: bob with no permissions, ann with antpvp.builder and kim with
 * vault.build and arena.break. Outcomes are read from the place and break lines the server prints
 * and from the record files after stop. The last tests start the server by hand to change it
 * before the plug-in loads.
 */
package org.ixmerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and error paths the jobs rest on, with one region of each type set up in config.yml. */
class PluginRulesTest {

    /**
     * tower (x 5-9) lies inside arena (x 0-9) but is restrict while arena is pvp; spawn is default
     * with an empty permission, and vault, like tower, asks for vault.build.
     */
    static final String CONFIG = """
            Version: '1.2'
            lang: en
            regionSettings:
              arena: {name: arena, type: pvp, permission: arena.break}
              tower: {name: tower, type: restrict, permission: vault.build}
              spawn: {name: spawn, type: default, permission: ''}
              vault: {name: vault, type: restrict, permission: vault.build}
            regions: [arena, tower, spawn, vault]
            """;

    @TempDir
    File folder;

    private TestServer startWithPlayers() throws Exception {
        TestServer server = TestServer.started(folder, CONFIG);
        // join takes the player name followed by the permissions that player holds.
        server.run("join bob", "join ann antpvp.builder", "join kim vault.build arena.break");
        return server;
    }

    @Test
    void placingFollowsTheRegionTypeAndTheHighestTypeWinsWhereRegionsOverlap() throws Exception {
        TestServer server = startWithPlayers();
        // bob succeeds at 21 in spawn and 1 in arena; 41 in vault is refused him but allowed to
        // kim (vault.build) and ann (antpvp.builder); 6 lies in both arena and tower, and tower's
        // restrict wins; 99 is outside every region.
        String out = server.run("place bob 21 1 1 stone", "place bob 1 1 1 stone", "place bob 41 1 1 stone",
                "place kim 42 1 1 stone", "place ann 43 1 1 stone", "place bob 6 1 1 stone", "place bob 99 1 1 stone");
        assertEquals(List.of("place done at 21 1 1", "place done at 1 1 1", "[to bob] You cannot build in this region.",
                "place cancelled at 41 1 1", "place done at 42 1 1", "place done at 43 1 1",
                "[to bob] You cannot build in this region.", "place cancelled at 6 1 1", "place done at 99 1 1"),
                out.lines().toList());
        server.server.stop();
        // 99 lies in no region and leaves no record; kim's and ann's blocks in vault are kept as
        // admin blocks.
        assertEquals(List.of("world,21,1,1", "world,1,1,1"), List.copyOf(server.yaml("player_blocks.yml").getKeys(false)));
        assertEquals(List.of("world,42,1,1", "world,43,1,1"), List.copyOf(server.yaml("admin_blocks.yml").getKeys(false)));
    }

    @Test
    void breakingFollowsTheRegionTypeTheRecordAndThePermissions() throws Exception {
        TestServer server = startWithPlayers();
        // ann's blocks become admin records and bob's at 1 1 1 a player record.
        server.run("place bob 1 1 1 stone", "place ann 2 1 1 stone", "place ann 3 1 1 stone",
                "place ann 21 1 1 stone", "place ann 41 1 1 stone", "place ann 42 1 1 stone");
        // bob may break his player block at 1 but not ann's at 2 in arena; kim, with arena.break,
        // breaks ann's at 3; 21 in spawn breaks freely; 41 in vault is refused bob but done for
        // kim; ann breaks her own at 42.
        String out = server.run("break bob 1 1 1", "break bob 2 1 1", "break kim 3 1 1", "break bob 21 1 1",
                "break bob 41 1 1", "break kim 41 1 1", "break ann 42 1 1");
        assertEquals(List.of("break done at 1 1 1", "[to bob] You can only break blocks placed by players here.",
                "break cancelled at 2 1 1", "break done at 3 1 1", "break done at 21 1 1",
                "[to bob] You cannot break blocks in this region.", "break cancelled at 41 1 1",
                "break done at 41 1 1", "break done at 42 1 1"), out.lines().toList());
        server.server.stop();
        // Each break that went through dropped its record, leaving only ann's block at 2 1 1.
        assertTrue(server.yaml("player_blocks.yml").getKeys(false).isEmpty());
        assertEquals(List.of("world,2,1,1"), List.copyOf(server.yaml("admin_blocks.yml").getKeys(false)));
    }

    @Test
    void commandsRefuseBadInputAndMissingPermissions() throws Exception {
        TestServer server = startWithPlayers();
        // Unknown type, a key already configured (Arena, matched against arena), an extra word, an
        // unknown key, a bad type and a missing type, then every guarded subcommand as bob, debug
        // from the console and an unknown subcommand.
        String out = server.run("antpvpplugin addregion lobby lava", "antpvpplugin addregion Arena pvp",
                "antpvpplugin addregion lobby pvp extra", "antpvpplugin changeregion lobby pvp",
                "antpvpplugin changeregion arena lava", "antpvpplugin changeregion arena",
                "as bob antpvpplugin addregion lobby pvp", "as bob antpvpplugin changeregion arena pvp",
                "as bob antpvpplugin reload", "as bob antpvpplugin resetpvp", "as bob antpvpplugin debug",
                "antpvpplugin debug", "antpvpplugin foo");
        // limit(13) keeps one line for each of the thirteen commands.
        assertEquals(List.of("Invalid type. Use default, pvp or restrict.", "Region Arena is already configured.",
                "Usage: /antpvpplugin addregion <region> <default|pvp|restrict>", "No region settings under the key lobby.",
                "Invalid type. Use default, pvp or restrict.", "Usage: /antpvpplugin changeregion <key> <default|pvp|restrict>",
                "[to bob] You do not have permission to do that.", "[to bob] You do not have permission to do that.",
                "[to bob] You do not have permission to do that.", "[to bob] You do not have permission to do that.",
                "[to bob] You do not have permission to do that.", "Only a player can use this command.",
                "Unknown subcommand: foo. Type /antpvpplugin for help."), out.lines().limit(13).toList());
        // The file must equal CONFIG exactly, so no refused command rewrote it.
        assertEquals(CONFIG, Files.readString(server.path("config.yml")));
    }

    @Test
    void anOldConfigGetsTheVersionStampAndALanguageWithNoPackFallsBackToEnglish() throws Exception {
        // Version 1.0 and lang pl, a language the test expects to have no pack.
        TestServer server = TestServer.started(folder, CONFIG.replace("'1.2'", "'1.0'").replace("lang: en", "lang: pl"));
        String out = server.run("antpvpplugin");
        // Help still shows v1.2, and the English user file is loaded in place of pl.
        assertTrue(out.contains("--- APPDemo v1.2 ---") && out.contains("Loaded user language file: en.yml"), out);
        assertEquals("1.2", server.yaml("config.yml").getString("Version"));
        // No file is written for the language without a pack.
        assertFalse(Files.exists(server.path("lang/pl.yml")));
    }

    @Test
    void aMissingDependencyDisablesThePlugin() throws Exception {
        // The hook runs after WorldGuard and WorldEdit are enabled and before the plug-in loads,
        // so WorldEdit is disabled when the plug-in enables.
        TestServer server = new TestServer(folder, null).start(stand -> {
            PluginManager pluginManager = stand.getPluginManager();
            pluginManager.disablePlugin(pluginManager.getPlugin("WorldEdit"));
        });
        String out = server.run("antpvpplugin");
        assertTrue(out.contains("[SEVERE] [APPDemo] Required plugin WorldEdit is missing or disabled!")
                && out.endsWith("Unknown command: antpvpplugin\n"), out);
    }

    @Test
    void theFullVersionBeingEnabledMakesTheDemoStandAsideWithoutWritingAnything() throws Exception {
        // An enabled plug-in named APP is added before APPDemo loads.
        TestServer server = new TestServer(folder, null).start(stand -> stand.addPlugin("APP"));
        assertTrue(server.run("antpvpplugin").endsWith("Unknown command: antpvpplugin\n"));
        // Not even the plug-in's folder is created.
        assertFalse(new File(folder, "plugins/APPDemo").exists());
    }
}
