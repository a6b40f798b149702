/*
 * Each test starts the plug-in on a test server in its own temporary folder, with no config.yml
 * written beforehand, and drives it through console lines given to TestServer.run, whose returned
 * text is what the assertions read. The tests cover writing files on enable, saving and loading
 * block records, help, resetpvp, reload, addregion, changeregion, debug, tab completion and the
 * user language file. Records and config are checked by reading the YAML files back, often after
 * server.server.stop(), which disables the plug-ins. The regions come from TestServer.REGIONS:
 * arena at x 0-9, tower at x 5-9 inside it, spawn at x 20-29 and vault at x 40-49.
 */
package org.ixmerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job, on a first start with the default config.yml. */
class PluginJobsTest {

    /**
     * JUnit makes a new empty folder for each test, so no test sees files written by another.
     */
    @TempDir
    File folder;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = TestServer.started(folder, null);
    }

    @Test
    void enableWritesItsFilesAndRegistersTheCommand() {
        // The first run after start returns everything printed since the server was made, so this
        // text holds the enable log as well as the help.
        String log = server.run("antpvpplugin");
        for (String file : List.of("config.yml", "lang/en.yml", "player_blocks.yml", "admin_blocks.yml")) {
            assertTrue(Files.isRegularFile(server.path(file)), file);
        }
        assertTrue(log.contains("APPDemo v1.2 has been enabled.") && log.contains("--- APPDemo v1.2 ---"), log);
        assertFalse(log.contains("Missing key"), log);
    }

    @Test
    void stopSavesTheRecordsAndTheNextStartLoadsThem() throws Exception {
        // bob places as a plain player and ann with antpvp.builder, both inside arena, and the
        // files read below expect one record in each file.
        server.run("antpvpplugin addregion arena pvp", "join bob", "join ann antpvp.builder",
                "place bob 1 1 1 stone", "place ann 2 1 1 stone");
        server.server.stop();
        // Record keys take the form world name, x, y, z of the block.
        assertEquals(List.of("world,1,1,1"), List.copyOf(server.yaml("player_blocks.yml").getKeys(false)));
        assertEquals(List.of("world,2,1,1"), List.copyOf(server.yaml("admin_blocks.yml").getKeys(false)));
        // A second server on the same folder loads the files the first one saved; its first run
        // returns its whole startup log.
        String log = TestServer.started(folder, null).run();
        assertTrue(log.contains("Loaded 1 player blocks and 1 admin blocks."), log);
    }

    @Test
    void helpListsTheCommandsAndTheDebugLineOnlyForDebugHolders() {
        String console = server.run("antpvpplugin");
        assertTrue(console.contains("/antpvpplugin resetpvp - ") && console.contains("/antpvpplugin debug - "), console);
        // bob holds no antpvp.debug, so his help must not hold the word debug anywhere.
        String player = server.run("join bob", "as bob antpvpplugin");
        assertTrue(player.contains("[to bob] /antpvpplugin changeregion <key> <type> - "), player);
        assertFalse(player.contains("debug"), player);
    }

    @Test
    void resetPvpClearsPlayerBlocksKeepsAdminBlocksAndTellsEveryone() throws Exception {
        server.run("antpvpplugin addregion arena pvp", "join bob", "join ann antpvp.builder",
                "place bob 1 1 1 stone", "place ann 2 1 1 glass");
        // look prints the material at a block, so the reset must turn bob's stone at 1 1 1 to AIR
        // and leave ann's GLASS at 2 1 1.
        String out = server.run("antpvpplugin resetpvp", "look 1 1 1", "look 2 1 1");
        assertTrue(out.contains("[to bob] All player-placed PvP blocks have been reset!")
                && out.contains("[to ann] All player-placed PvP blocks have been reset!"), out);
        // endsWith, because the broadcast lines come before the two look lines.
        assertTrue(out.endsWith("AIR\nGLASS\n"), out);
        server.server.stop();
        assertTrue(server.yaml("player_blocks.yml").getKeys(false).isEmpty());
        assertTrue(server.yaml("admin_blocks.yml").contains("world,2,1,1"));
    }

    @Test
    void resetPvpKeepsTheRecordsOfWorldsThatAreNotLoaded() throws Exception {
        // The server only ever creates world, so this record points at a world that is not loaded.
        Files.writeString(server.path("player_blocks.yml"), "world_nether,5,5,5: true\n");
        // reload makes the plug-in read the rewritten file before resetpvp runs.
        server.run("antpvpplugin reload", "antpvpplugin resetpvp");
        assertTrue(server.yaml("player_blocks.yml").contains("world_nether,5,5,5"));
        // a record made while world_the_end was loaded; the server no longer has that world
        Main plugin = (Main) server.server.getPluginManager().getPlugin("APPDemo");
        // This World is made directly and never added to the server, so Bukkit.getWorld gives null
        // for world_the_end.
        plugin.getBlockDataManager().addPlayerBlock(new Location(new World("world_the_end"), 1, 1, 1));
        server.run("antpvpplugin resetpvp");
        server.server.stop();
        // Set.of, so the order of the saved keys is not checked here.
        assertEquals(Set.of("world_nether,5,5,5", "world_the_end,1,1,1"), server.yaml("player_blocks.yml").getKeys(false));
    }

    @Test
    void reloadAppliesTheEditedConfig() throws Exception {
        Path config = server.path("config.yml");
        // The test relies on the written default holding the exact text regionSettings: {}; the
        // replace turns it into one arena entry of type restrict.
        Files.writeString(config, Files.readString(config).replace("regionSettings: {}",
                "regionSettings:\n  arena: {name: arena, type: restrict, permission: antpvp.builder}"));
        assertTrue(server.run("antpvpplugin reload").contains("Reload complete."));
        // bob lacks antpvp.builder, so his place at 1 1 1 in arena is cancelled once reload has
        // applied the new type.
        assertTrue(server.run("join bob", "place bob 1 1 1 stone").contains("place cancelled"));
    }

    @Test
    void addRegionSavesTheSettingsAndAppliesThemAtOnce() {
        // The name Vault is stored under the lower-cased key vault, and 40 1 1 lies in vault, so
        // bob's place is cancelled at once without a reload.
        String out = server.run("antpvpplugin addregion Vault restrict", "join bob", "place bob 40 1 1 stone");
        assertTrue(out.contains("Added region Vault as vault with type restrict.") && out.contains("place cancelled"), out);
        YamlConfiguration config = server.yaml("config.yml");
        assertEquals("Vault", config.getString("regionSettings.vault.name"));
        // No permission was typed, yet the restrict region is expected to get antpvp.builder.
        assertEquals("antpvp.builder", config.getString("regionSettings.vault.permission"));
        // regions lists the key, not the name.
        assertEquals(List.of("vault"), config.getStringList("regions"));
    }

    @Test
    void changeRegionSavesTypeAndPermissionAndAppliesThemAtOnce() {
        String out = server.run("antpvpplugin addregion vault restrict", "antpvpplugin changeregion vault default",
                "join bob", "place bob 40 1 1 stone");
        // Changing to default also clears the permission, which is saved as an empty string, and
        // bob's place then goes through.
        assertTrue(out.contains("Region vault: type changed from restrict to default.")
                && out.contains("Permission changed from antpvp.builder to none.") && out.contains("place done"), out);
        YamlConfiguration config = server.yaml("config.yml");
        assertEquals("default", config.getString("regionSettings.vault.type"));
        assertEquals("", config.getString("regionSettings.vault.permission"));
    }

    @Test
    void debugTogglesFineLoggingForTheWholePlugin() {
        // dev holds antpvp.debug; debug is run as dev because the console is refused that
        // subcommand.
        server.run("join dev antpvp.debug");
        String on = server.run("as dev antpvpplugin debug", "antpvpplugin addregion arena pvp");
        // The FINE line comes from the addregion the console runs, so the lowered level covers all
        // of the plug-in's logging, not just dev's commands.
        assertTrue(on.contains("[to dev] Debug mode enabled.") && on.contains("[FINE] [APPDemo]"), on);
        assertTrue(server.run("as dev antpvpplugin debug").contains("[to dev] Debug mode disabled."));
        // After the second toggle a logging command prints no FINE line.
        String off = server.run("antpvpplugin changeregion arena default");
        assertFalse(off.contains("[FINE]"), off);
    }

    @Test
    void tabCompletesSubcommandsUnconfiguredRegionsKeysAndTypes() {
        server.run("antpvpplugin addregion arena pvp", "join bob");
        // The trailing space leaves an empty last argument, so every subcommand matches; bob's
        // list lacks debug.
        assertEquals("[addregion, changeregion, debug, reload, resetpvp]\n", server.run("tab console antpvpplugin "));
        assertEquals("[addregion, changeregion, reload, resetpvp]\n", server.run("tab bob antpvpplugin "));
        // addregion offers only WorldGuard regions without settings: arena was just added, so
        // spawn, tower and vault remain.
        assertEquals("[spawn, tower, vault]\n", server.run("tab console antpvpplugin addregion "));
        assertEquals("[arena]\n", server.run("tab console antpvpplugin changeregion "));
        // The prefix P still matches pvp, so the match ignores case.
        assertEquals("[pvp]\n", server.run("tab console antpvpplugin changeregion arena P"));
    }

    @Test
    void theUserLanguageFileOverridesOnlyCommandPlayerAndHelpTexts() throws Exception {
        Path lang = server.path("lang/en.yml");
        // Changes one command message and appends a log key to the user file.
        Files.writeString(lang, Files.readString(lang).replace("'&aReload complete.'", "'&aAll fresh.'")
                + "log:\n  blockData:\n    filesLoaded: 'Not from the user file'\n");
        String out = server.run("antpvpplugin reload");
        // The log line keeps its built-in text, so log keys are not taken from the user file while
        // the command message is.
        assertTrue(out.contains("All fresh.") && out.contains("Block data files loaded."), out);
        assertFalse(out.contains("Not from the user file"), out);
    }
}
