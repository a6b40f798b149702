// Stand-in for Bukkit's PluginDescriptionFile: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {

    private final YamlConfiguration yaml;

    public PluginDescriptionFile(Reader pluginYml) {
        // Missing name, version or main gives null here; Bukkit throws
        // InvalidDescriptionException.
        this.yaml = YamlConfiguration.loadConfiguration(pluginYml);
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getVersion() {
        return yaml.getString("version");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    public List<String> getAuthors() {
        // Bukkit also lists the single author key first.
        return yaml.getStringList("authors");
    }

    /** Each declared command with its usage text, null where plugin.yml gives none. */
    public Map<String, String> getCommandUsages() {
        Map<String, String> usages = new LinkedHashMap<>();
        ConfigurationSection commands = yaml.getConfigurationSection("commands");
        if (commands != null) {
            for (String name : commands.getKeys(false)) {
                usages.put(name, commands.getString(name + ".usage"));
            }
        }
        return usages;
    }
}
