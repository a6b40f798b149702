/*
 * Supplies tab completions for the antpvpplugin command, based on how many arguments have been
 * typed. The first argument completes subcommand names, offering debug only with its permission.
 * For addregion the second argument completes region ids from the BlockDataManager that are not
 * yet configured; for changeregion it completes the keys under regionSettings. The third argument
 * completes the three region types. Each list is filtered by a case-insensitive prefix and sorted.
 */
package org.ixmerel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class RegionTabCompleter implements TabCompleter {

    private final Main plugin;

    public RegionTabCompleter(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("antpvpplugin")) {
            return Collections.emptyList();
        }

        final List<String> suggestions = new ArrayList<>();
        // Only the argument being typed is matched, lowercased, so "RE" offers both reload and
        // resetpvp.
        final String currentArg = args[args.length - 1].toLowerCase();
        // Read once per call through the plugin's getConfig override, which may reload the file
        // when the cached config is empty.
        final FileConfiguration config = plugin.getConfig();

        if (args.length == 1) {
            List<String> baseSubcommands = new ArrayList<>(Arrays.asList("resetpvp", "reload", "addregion", "changeregion"));
            if (sender.hasPermission("antpvp.debug")) {
                baseSubcommands.add("debug");
            }
            suggestions.addAll(baseSubcommands.stream()
                    .filter(cmd -> cmd.toLowerCase().startsWith(currentArg))
                    .collect(Collectors.toList()));

        } else if (args.length == 2) {
            String subcommand = args[0].toLowerCase();

            // The manager is fetched on each call, so suggestions follow the instance that a
            // reload put in place.
            if (subcommand.equals("addregion")) {
                try {
                    BlockDataManager bdm = plugin.getBlockDataManager();
                    if (bdm != null) {
                        Set<String> allWgRegions = bdm.getAllRegionIds();
                        Set<String> configuredRegions = bdm.getRegionNames();
                        if (allWgRegions != null && configuredRegions != null) {
                            // The exclusion ignores case: with a region id "Spawn" and a
                            // configured name "spawn", Spawn is not suggested.
                            suggestions.addAll(allWgRegions.stream()
                                    .filter(wgRegion -> configuredRegions.stream().noneMatch(cfgRegion -> cfgRegion.equalsIgnoreCase(wgRegion)))
                                    .filter(region -> region.toLowerCase().startsWith(currentArg))
                                    .collect(Collectors.toList()));
                        }
                    }
                } catch (Exception e) {
                    // Any failure is logged and suggestions stays empty for this branch, so typing
                    // still works with no region hints.
                    plugin.getLogger().log(Level.SEVERE, "[TabCompleter] Error getting WG regions:", e);
                }
            }
            else if (subcommand.equals("changeregion") && config != null) {
                // Suggests the raw keys as stored, which are the lowercased keys written by
                // addregion.
                ConfigurationSection regionsSection = config.getConfigurationSection("regionSettings");
                if (regionsSection != null) {
                    Set<String> regionNames = regionsSection.getKeys(false);
                    if (regionNames != null) {
                        suggestions.addAll(regionNames.stream()
                                .filter(key -> key.toLowerCase().startsWith(currentArg))
                                .collect(Collectors.toList()));
                    }
                }
            }

        } else if (args.length == 3) {
            String subcommand = args[0].toLowerCase();
            // The same three types that the command handler accepts are offered for both
            // subcommands.
            if (subcommand.equals("addregion") || subcommand.equals("changeregion")) {
                suggestions.addAll(Arrays.asList("default", "pvp", "restrict").stream()
                        .filter(type -> type.toLowerCase().startsWith(currentArg))
                        .collect(Collectors.toList()));
            }
        }

        // Sorted in natural string order, so "default" comes before "pvp", which comes before
        // "restrict".
        Collections.sort(suggestions);
        return suggestions;
    }
}
