/*
 * Tracks which block positions were placed by ordinary players or by builders, and enforces build
 * rules inside configured WorldGuard regions when blocks are placed or broken. Region rules come
 * from the config's regionSettings section, cached by reload(). Block records live in two YAML
 * files and are mirrored in the in-memory blockTypes map, keyed by "world,x,y,z". loadFiles() must
 * run before loadRecords() and before the add methods, which otherwise log and do nothing; add and
 * remove only change the loaded YAML objects, and saveFiles() writes them to disk. onBlockPlace
 * and onBlockBreak get the region type from getRegionBlockType and, where a permission matters,
 * the matching setting from findConfigKey, then record, drop or cancel.
 */
package org.ixmerel;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.Plugin;

public class BlockDataManager {

    private final Main plugin;
    private FileConfiguration config;
    private final LanguageManager languageManager;

    /**
     * In-memory index from a location key to "player_block" or "admin_block"; the event handlers
     * and resetPlayerBlocks read only this map, not the YAML files.
     */
    private final Map<String, String> blockTypes = new ConcurrentHashMap<>();

    /**
     * File handles and their parsed contents stay null until loadFiles runs; every method here
     * that touches them checks for null first.
     */
    private File playerBlocksFile;
    private FileConfiguration playerBlocksConfig;
    private File adminBlocksFile;
    private FileConfiguration adminBlocksConfig;

    /**
     * Ranks region types when a location lies in several configured regions, and the higher number
     * wins: a spot inside both a "pvp" and a "restrict" region is treated as "restrict". Types not
     * listed here get 0 through getOrDefault.
     */
    private static final Map<String, Integer> TYPE_PRIORITY = new HashMap<>();

    static {
        TYPE_PRIORITY.put("restrict", 3);
        TYPE_PRIORITY.put("pvp", 2);
        TYPE_PRIORITY.put("default", 1);
    }

    /**
     * Maps lower-cased regionSettings subsection names to their sections; each section's "name" is
     * matched against WorldGuard region ids, and its "type" and "permission" drive the event
     * rules. Only reload() fills it.
     */
    private Map<String, ConfigurationSection> regionSettings = new HashMap<>();

    public BlockDataManager(Main plugin, FileConfiguration config, LanguageManager languageManager) {
        this.plugin = plugin;
        this.config = config;
        this.languageManager = languageManager;
        // Region settings are ready right after construction, but the block files are not;
        // loadFiles and loadRecords still have to be called.
        reload();
    }

    public void reload() {
        // Reads the plugin's current config instead of the one passed to the constructor, so a
        // reload picks up changes; the cache is cleared first so that removed sections disappear.
        this.config = plugin.getConfig();

        regionSettings.clear();
        if (config != null) {
            ConfigurationSection settingsSection = config.getConfigurationSection("regionSettings");
            if (settingsSection != null) {
                for (String key : settingsSection.getKeys(false)) {
                    regionSettings.put(key.toLowerCase(), settingsSection.getConfigurationSection(key));
                }
            }
        }
        getLogger().fine("Region settings cache reloaded. Found " + regionSettings.size() + " entries.");
    }

    public void loadFiles() {
        playerBlocksFile = new File(plugin.getDataFolder(), "player_blocks.yml");
        if (!playerBlocksFile.exists()) {
            // player_blocks.yml is copied from the JAR resource, while admin_blocks.yml below is
            // created empty, so the JAR has to contain player_blocks.yml.
            plugin.saveResource("player_blocks.yml", false);
        }
        this.playerBlocksConfig = YamlConfiguration.loadConfiguration(playerBlocksFile);
        if (this.playerBlocksConfig == null) {
            getLogger().severe("Failed to load player_blocks.yml!");
        }

        adminBlocksFile = new File(plugin.getDataFolder(), "admin_blocks.yml");
        if (!adminBlocksFile.exists()) {
            try {
                if (!plugin.getDataFolder().exists()) {
                    if (!plugin.getDataFolder().mkdirs()) {
                        getLogger().warning("[BlockData] Could not create plugin data folder.");
                    }
                }
                if (!adminBlocksFile.createNewFile()) {
                    getLogger().warning("[BlockData] Could not create new admin_blocks.yml file, it might already exist?");
                }
                YamlConfiguration defaultAdminConfig = new YamlConfiguration();
                defaultAdminConfig.save(adminBlocksFile);
            } catch (IOException ex) {
                getLogger().log(Level.SEVERE, languageManager.getMessage("log.blockData.createAdminFileFail"), ex);
            }
        }
        this.adminBlocksConfig = YamlConfiguration.loadConfiguration(adminBlocksFile);
        if (this.adminBlocksConfig == null) {
            getLogger().severe("Failed to load admin_blocks.yml!");
        }
        getLogger().info(languageManager.getMessage("log.blockData.filesLoaded"));
    }

    /**
     * Rebuilds blockTypes from the loaded configs, so loadFiles must have run first. Only
     * top-level keys are read. A key is kept only if toLocation parses it at this moment, which
     * also needs its world to be loaded; keys of unloaded worlds are logged as invalid and left
     * out of memory, but they stay in the file.
     */
    public void loadRecords() {
        blockTypes.clear();
        int playerBlocksLoaded = 0;
        int adminBlocksLoaded = 0;

        if (playerBlocksConfig != null) {
            Set<String> keys = playerBlocksConfig.getKeys(false);
            for (String key : keys) {
                if (toLocation(key) != null) {
                    blockTypes.put(key, "player_block");
                    playerBlocksLoaded++;
                } else {
                    getLogger().warning("[BlockData] Skipped invalid key in player_blocks.yml: " + key);
                }
            }
        } else {
            getLogger().severe(languageManager.getMessage("log.blockData.loadErrorPlayerConfig"));
        }

        if (adminBlocksConfig != null) {
            Set<String> keys = adminBlocksConfig.getKeys(false);
            for (String key : keys) {
                if (toLocation(key) != null) {
                    // Admin keys are put after player keys, so a location listed in both files is
                    // recorded as "admin_block".
                    blockTypes.put(key, "admin_block");
                    adminBlocksLoaded++;
                } else {
                    getLogger().warning("[BlockData] Skipped invalid key in admin_blocks.yml: " + key);
                }
            }
        } else {
            getLogger().severe(languageManager.getMessage("log.blockData.loadErrorAdminConfig"));
        }
        getLogger().info(languageManager.getFormattedMessage("log.blockData.recordsLoaded",
                new String[]{"{player}", "{admin}"},
                new String[]{String.valueOf(playerBlocksLoaded), String.valueOf(adminBlocksLoaded)}));
    }

    /**
     * Writes both configs in full; each file is saved on its own, so a failure on one still lets
     * the other save.
     */
    public void saveFiles() {
        if (playerBlocksConfig != null && playerBlocksFile != null) {
            try {
                playerBlocksConfig.save(playerBlocksFile);
                getLogger().fine(languageManager.getMessage("log.data.playerBlocksSaved"));
            } catch (IOException ex) {
                getLogger().log(Level.SEVERE, languageManager.getMessage("log.data.playerBlocksError"), ex);
            }
        }
        if (adminBlocksConfig != null && adminBlocksFile != null) {
            try {
                adminBlocksConfig.save(adminBlocksFile);
                getLogger().fine(languageManager.getMessage("log.data.adminBlocksSaved"));
            } catch (IOException ex) {
                getLogger().log(Level.SEVERE, languageManager.getMessage("log.data.adminBlocksError"), ex);
            }
        }
    }

    /**
     * Returns "player_block", "admin_block", or null when the position has no record.
     */
    public String getBlockType(Location loc) {
        return blockTypes.get(toKey(loc));
    }

    /**
     * Updates memory and the YAML object together but does not write to disk; saveFiles or
     * resetPlayerBlocks does that. The value true is only a marker, since loadRecords reads keys
     * alone.
     */
    public void addPlayerBlock(Location loc) {
        if (playerBlocksConfig == null) {
            getLogger().severe("playerBlocksConfig is null in addPlayerBlock!");
            return;
        }
        String key = toKey(loc);
        blockTypes.put(key, "player_block");
        playerBlocksConfig.set(key, true);
    }

    public void addAdminBlock(Location loc) {
        if (adminBlocksConfig == null) {
            getLogger().severe("adminBlocksConfig is null in addAdminBlock!");
            return;
        }
        String key = toKey(loc);
        blockTypes.put(key, "admin_block");
        adminBlocksConfig.set(key, true);
    }

    /**
     * Drops the memory record whatever blockType is, but clears the YAML entry only in the file
     * that blockType names; any other value leaves both files untouched.
     */
    public void removeBlock(Location loc, String blockType) {
        String key = toKey(loc);
        blockTypes.remove(key);
        if ("player_block".equals(blockType) && playerBlocksConfig != null) {
            playerBlocksConfig.set(key, null);
        } else if ("admin_block".equals(blockType) && adminBlocksConfig != null) {
            adminBlocksConfig.set(key, null);
        }
    }

    /**
     * Returns the highest-priority type among the configured regions covering the location, or
     * null when none match, no settings exist or the WorldGuard lookup throws. For each applicable
     * region, the first regionSettings entry whose name equals the region id, ignoring case,
     * supplies the type, with "default" when none is set. Example: "spawn" (pvp, priority 2) and
     * "arena" (restrict, priority 3) both cover the block, so "restrict" is returned.
     */
    public String getRegionBlockType(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        if (regionSettings.isEmpty()) {
            return null;
        }

        int highestFoundPriority = -1;
        String determinedType = null;

        try {
            RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(location.getWorld()));
            if (manager == null) {
                return null;
            }
            ApplicableRegionSet set = manager.getApplicableRegions(BlockVector3.at(location.getX(), location.getY(), location.getZ()));
            if (set.size() == 0) {
                return null;
            }

            for (ProtectedRegion region : set) {
                String regionIdLower = region.getId().toLowerCase();

                for (Map.Entry<String, ConfigurationSection> entry : regionSettings.entrySet()) {
                    ConfigurationSection setting = entry.getValue();
                    if (setting == null) {
                        continue;
                    }

                    String configuredName = setting.getString("name", "").toLowerCase();
                    if (configuredName.isEmpty()) {
                        continue;
                    }
                    if (regionIdLower.equals(configuredName)) {
                        String currentType = setting.getString("type", "default").toLowerCase();
                        // An unknown type gets priority 0, which still beats the starting -1, so
                        // it is returned when no listed type matches.
                        int currentPriority = TYPE_PRIORITY.getOrDefault(currentType, 0);

                        if (currentPriority > highestFoundPriority) {
                            highestFoundPriority = currentPriority;
                            determinedType = currentType;
                        }
                        // Stops at the first setting that names this region, so a second setting
                        // with the same name is ignored; which one comes first depends on HashMap
                        // iteration order.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "[GetRegionType] Error checking location " + toKey(location), e);
            return null;
        }
        // Any match raises the priority above -1, so this yields determinedType when a region
        // matched and null otherwise.
        return highestFoundPriority == -1 ? null : determinedType;
    }
    /**
     * Finds the regionSettings key of the region that produced targetType, so callers can read
     * that section's permission. A region counts only if its first matching setting has exactly
     * targetType. Every such match has the same priority, so the first one met in region iteration
     * order is kept. targetType must be lower case, as getRegionBlockType returns it, because it
     * is compared with equals against the lower-cased type.
     */
    public String findConfigKey(Location location, String targetType) {
        if (location == null || location.getWorld() == null || targetType == null) return null;

        if (regionSettings.isEmpty()) {
            return null;
        }

        try {
            RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(location.getWorld()));
            if (manager == null) return null;

            ApplicableRegionSet set = manager.getApplicableRegions(BlockVector3.at(location.getX(), location.getY(), location.getZ()));
            if (set.size() == 0) return null;

            String bestKey = null;
            int highestPriority = -1;

            for (ProtectedRegion region : set) {
                String regionIdLower = region.getId().toLowerCase();

                for (Map.Entry<String, ConfigurationSection> entry : regionSettings.entrySet()) {
                    String key = entry.getKey();
                    ConfigurationSection setting = entry.getValue();
                    if (setting == null) continue;

                    String configuredName = setting.getString("name", "").toLowerCase();
                    if (!configuredName.isEmpty() && regionIdLower.equals(configuredName)) {
                        String currentType = setting.getString("type", "default").toLowerCase();
                        int currentPriority = TYPE_PRIORITY.getOrDefault(currentType, 0);

                        if (currentType.equals(targetType) && currentPriority > highestPriority) {
                            highestPriority = currentPriority;
                            bestKey = key;
                        }
                        break;
                    }
                }
            }
            return bestKey;
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "[findConfigKey] Error for location " + toKey(location) + " and type " + targetType, e);
        }
        return null;
    }

    /**
     * Clears every position recorded as player_block. Each key whose chunk is loaded is set to air
     * and then removed from memory and from player_blocks.yml, which is saved once at the end.
     * Keys whose world or chunk is not loaded keep both records for a later run. The final log
     * reports the reset, already-air, skipped (chunk plus world) and invalid counts.
     */
    public void resetPlayerBlocks() {
        if (playerBlocksConfig == null || playerBlocksFile == null) {
            getLogger().severe(languageManager.getMessage("log.reset.error.configNull"));
            return;
        }
        long startTime = System.currentTimeMillis();
        getLogger().info(languageManager.getMessage("log.reset.start"));

        // Works on a snapshot of the player keys, so the loop below can remove entries from
        // blockTypes while it iterates.
        Set<String> keysToProcess = blockTypes.entrySet().stream()
                .filter(entry -> "player_block".equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        // No player blocks in memory: the keys left in player_blocks.yml are wiped, except those
        // skipped at load because their world was not loaded.
        if (keysToProcess.isEmpty()) {
            getLogger().info(languageManager.getMessage("log.reset.noBlocks"));

            if (playerBlocksConfig != null && !playerBlocksConfig.getKeys(false).isEmpty()) {
                getLogger().warning(languageManager.getMessage("log.reset.clearWarning"));
                boolean changed = false;
                // Copies the key set before setting entries to null, so the config is not changed
                // while its own key view is being walked.
                Set<String> keys = new HashSet<>(playerBlocksConfig.getKeys(false));
                for (String key : keys) {
                    if (Bukkit.getWorld(key.split(",")[0]) == null) continue;
                    playerBlocksConfig.set(key, null);
                    changed = true;
                }
                if (changed && playerBlocksFile != null) {
                    try {
                        playerBlocksConfig.save(playerBlocksFile);
                    } catch (IOException e) {
                        getLogger().log(Level.SEVERE, languageManager.getMessage("log.reset.clearError"), e);
                    }
                }
            }
            return;
        }

        getLogger().info(languageManager.getPlaceholderMessage("log.reset.foundBlocks", "{count}", String.valueOf(keysToProcess.size())));

        Set<String> successfullyProcessedKeys = new HashSet<>();
        int blocksReset = 0;
        int invalidKeys = 0;
        int skippedChunk = 0;
        int blocksAlreadyAir = 0;
        int skippedWorld = 0;

        for (String key : keysToProcess) {
            Location loc = toLocation(key);

            // toLocation also returns null when the world is not loaded at this moment. Such keys
            // go on to the world check below and keep their records.
            if (loc == null && Bukkit.getWorld(key.split(",")[0]) != null) {
                // A malformed key in a loaded world can never become a location, so it is counted
                // and purged from memory and from the file.
                invalidKeys++;
                successfullyProcessedKeys.add(key);
                blockTypes.remove(key);
                getLogger().warning(languageManager.getPlaceholderMessage("log.reset.invalidKey", "{key}", key));
                continue;
            }

            World world = loc == null ? null : loc.getWorld();
            if (world == null) {
                skippedWorld++;
                getLogger().fine(languageManager.getFormattedMessage("log.reset.worldNotFound",
                        new String[]{"{world}", "{key}"},
                        new String[]{key.split(",")[0], key}));
                continue;
            }

            // Shifting block coordinates right by 4 gives chunk coordinates, rounding toward
            // negative infinity: x = 37 gives chunk 2, and x = -5 gives chunk -1. Keys in unloaded
            // chunks are skipped and keep their records.
            if (!world.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                skippedChunk++;
                continue;
            }

            Block block = loc.getBlock();
            Material currentType = block.getType();

            if (!currentType.isAir()) {
                try {
                    // The false argument turns off physics updates for this change.
                    block.setType(Material.AIR, false);
                    blocksReset++;
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, languageManager.getFormattedMessage("log.reset.error.setTypeException",
                            new String[]{"{key}", "{type}"},
                            new String[]{key, currentType.toString()}), e);
                }
            } else {
                blocksAlreadyAir++;
            }
            // Reached even when setType threw, so such a key is still dropped from memory and from
            // the file; only blocksReset leaves it out. Blocks that were already air also count as
            // processed.
            successfullyProcessedKeys.add(key);
            blockTypes.remove(key);
        }

        if (!successfullyProcessedKeys.isEmpty()) {
            getLogger().info(languageManager.getPlaceholderMessage("log.reset.removingKeys", "{count}", String.valueOf(successfullyProcessedKeys.size())));
            if (playerBlocksConfig != null) {
                for (String key : successfullyProcessedKeys) {
                    playerBlocksConfig.set(key, null);
                }
                try {
                    playerBlocksConfig.save(playerBlocksFile);
                    getLogger().info(languageManager.getMessage("log.reset.fileSaved"));
                } catch (IOException e) {
                    getLogger().log(Level.SEVERE, languageManager.getMessage("log.reset.fileSaveError"), e);
                }
            }
        } else {
            getLogger().info(languageManager.getMessage("log.reset.noKeysToRemove"));
        }

        long endTime = System.currentTimeMillis();
        getLogger().info(languageManager.getFormattedMessage("log.reset.done",
                new String[]{"{reset}", "{air}", "{skipped}", "{invalid}", "{time}"},
                new String[]{
                        String.valueOf(blocksReset),
                        String.valueOf(blocksAlreadyAir),
                        String.valueOf(skippedChunk + skippedWorld),
                        String.valueOf(invalidKeys),
                        String.valueOf(endTime - startTime)
                }));
    }

    /**
     * Builds the "world,x,y,z" key from floored block coordinates: a location at 10.7, 64, -4.2 in
     * world "world" gives "world,10,64,-5". A null location or world gives "", which toLocation
     * rejects.
     */
    public String toKey(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return "";
        }
        return loc.getWorld().getName() + "," +
                loc.getBlockX() + "," +
                loc.getBlockY() + "," +
                loc.getBlockZ();
    }

    /**
     * Inverse of toKey. It needs exactly four comma-separated parts, a world that is loaded now,
     * and three integers, else it returns null. A world name containing a comma never round-trips.
     * A null result cannot tell an unloaded world from a malformed key, which is why
     * resetPlayerBlocks checks the world separately. The returned location sits at the block's
     * corner.
     */
    public Location toLocation(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        String[] parts = key.split(",");
        if (parts.length != 4) {
            return null;
        }
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) {
            return null;
        }
        try {
            int x = Integer.parseInt(parts[1]);
            int y = Integer.parseInt(parts[2]);
            int z = Integer.parseInt(parts[3]);
            return new Location(world, x, y, z);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Does nothing outside configured regions. In "pvp" and "default" regions the block is
     * recorded as admin for holders of antpvp.builder and as player otherwise. In "restrict"
     * regions only builders or holders of the region's own permission may place, and their block
     * is recorded as admin; everyone else is cancelled. Unknown types reach no case, so nothing is
     * recorded.
     */
    public void onBlockPlace(BlockPlaceEvent e) {
        if (languageManager == null) {
            return;
        }

        Location loc = e.getBlock().getLocation();
        Player player = e.getPlayer();
        String regionBlockType = getRegionBlockType(loc);

        if (regionBlockType == null) {
            return;
        }

        boolean hasGlobalBuilder = player.hasPermission("antpvp.builder");
        String requiredPermission = "";
        // The permission comes from the setting found for this type; with no setting and type
        // restrict it falls back to antpvp.builder, and an empty permission grants nothing.
        String configKey = findConfigKey(loc, regionBlockType);
        if (configKey != null) {
            ConfigurationSection settingSection = regionSettings.get(configKey.toLowerCase());
            if (settingSection != null) {
                requiredPermission = settingSection.getString("permission", "");
            }
        } else if ("restrict".equals(regionBlockType)) {
            requiredPermission = "antpvp.builder";
        }
        boolean hasSpecificPermission = !requiredPermission.isEmpty() && player.hasPermission(requiredPermission);

        switch (regionBlockType) {
            case "pvp":
            case "default": {
                if (hasGlobalBuilder) addAdminBlock(loc);
                else addPlayerBlock(loc);
                break;
            }
            case "restrict": {
                if (hasGlobalBuilder || hasSpecificPermission) addAdminBlock(loc);
                else {
                    e.setCancelled(true);
                    player.sendMessage(languageManager.getMessage("player.noBuild"));
                }
                break;
            }
        }
    }

    /**
     * Builders may always break, and any record is dropped. For everyone else, "default" lets
     * anyone break. "pvp" allows player-placed blocks or holders of the region permission, so
     * admin blocks and unrecorded blocks are protected. "restrict" needs the region permission. A
     * restrict region with no matching setting falls back to antpvp.builder, which a player
     * reaching that point lacks, so the break is cancelled.
     */
    public void onBlockBreak(BlockBreakEvent e) {
        if (languageManager == null) {
            return;
        }

        Location loc = e.getBlock().getLocation();
        Player p = e.getPlayer();

        String regionBlockType = getRegionBlockType(loc);

        if (regionBlockType == null) {
            return;
        }

        boolean hasGlobalBuilder = p.hasPermission("antpvp.builder");
        String blockType = blockTypes.get(toKey(loc));

        if (hasGlobalBuilder) {
            if (blockType != null) removeBlock(loc, blockType);
            return;
        }

        String requiredPermission = "";
        String configKey = findConfigKey(loc, regionBlockType);

        if (configKey != null) {
            ConfigurationSection settingSection = regionSettings.get(configKey.toLowerCase());
            if (settingSection != null) {
                requiredPermission = settingSection.getString("permission", "");
            }
        } else if ("restrict".equals(regionBlockType)) {
            requiredPermission = "antpvp.builder";
        }
        boolean hasSpecificPermission = !requiredPermission.isEmpty() && p.hasPermission(requiredPermission);

        switch (regionBlockType) {
            case "default": {
                if (blockType != null) removeBlock(loc, blockType);
                break;
            }
            case "pvp": {
                boolean isPlayerPlaced = "player_block".equals(blockType);

                if (isPlayerPlaced || hasSpecificPermission) {
                    if (blockType != null) removeBlock(loc, blockType);
                } else {
                    e.setCancelled(true);
                    p.sendMessage(languageManager.getMessage("player.noDestroySpecific"));
                }
                break;
            }
            case "restrict": {
                if (hasSpecificPermission) {
                    if (blockType != null) removeBlock(loc, blockType);
                } else {
                    e.setCancelled(true);
                    p.sendMessage(languageManager.getMessage("player.noDestroy"));
                }
                break;
            }
        }
    }

    /**
     * Collects the lower-cased name values of all region settings, skipping missing or empty ones;
     * duplicates collapse in the set.
     */
    public Set<String> getRegionNames() {
        Set<String> names = new HashSet<>();
        for (ConfigurationSection setting : regionSettings.values()) {
            if (setting != null) {
                String name = setting.getString("name");
                if (name != null && !name.isEmpty()) {
                    names.add(name.toLowerCase());
                }
            }
        }
        return names;
    }

    /**
     * Gathers region ids from every loaded world into one set, so the same id in two worlds
     * appears once. Returns an empty set when the WorldGuard plugin is missing or disabled, and a
     * partial set if reading regions throws part way through.
     */
    public Set<String> getAllRegionIds() {
        Set<String> allIds = new HashSet<>();
        Plugin wgPlugin = Bukkit.getPluginManager().getPlugin("WorldGuard");
        if (wgPlugin == null || !wgPlugin.isEnabled()) {
            getLogger().warning("[getAllWgIds] WorldGuard not available!");
            return allIds;
        }
        try {
            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            for (World world : Bukkit.getWorlds()) {
                RegionManager manager = container.get(BukkitAdapter.adapt(world));
                if (manager != null) {
                    allIds.addAll(manager.getRegions().keySet());
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "[getAllWgIds] Error getting WG regions", e);
        }
        return allIds;
    }

    private Logger getLogger() {
        return plugin.getLogger();
    }
}
