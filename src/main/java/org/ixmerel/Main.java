/*
 * Runs a Bukkit plugin that, once enabled, hands each block place and break event to a
 * BlockDataManager and serves one command whose subcommands reset player blocks, reload
 * everything, and add or change region entries under regionSettings in config.yml. onEnable is a
 * chain of gates: it steps aside for an enabled plugin named "APP", then checks in order the
 * language files, the WorldGuard and WorldEdit plugins, and the author list, and builds the block
 * manager only if all pass. The LanguageManager must exist before any getMessage or formatMessage
 * call, so it is created first. The config field is kept in step with the parent's configuration
 * by the overridden reloadConfig, and every config edit is saved and then followed by a reload of
 * the block manager.
 */
package org.ixmerel;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

    /**
     * Cached copy of the parent's configuration, assigned only inside the overridden reloadConfig;
     * may be null, which every user checks for.
     */
    private FileConfiguration config;
    private LanguageManager langManager;
    private BlockDataManager blockDataManager;
    /**
     * Flipped by the debug subcommand, which also changes the logger level; it is not saved, so
     * each enable starts with it off.
     */
    private boolean debugModeEnabled = false;

    @Override
    public void onEnable() {
        PluginManager pm = Bukkit.getPluginManager();
        final String fullVersionName = "APP";

        // The demo steps aside when the full version of the plugin is running
        Plugin fullPlugin = pm.getPlugin(fullVersionName);
        // A plugin of that name that is installed but disabled does not stop the demo; only an
        // enabled one does.
        if (fullPlugin != null && fullPlugin.isEnabled()) {
            getLogger().severe("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            getLogger().severe("!! WYKRYTO PEŁNĄ WERSJĘ PLUGINU (" + fullVersionName + ") !!");
            getLogger().severe("!! Wersja DEMO (APPDemo) wyłącza się automatycznie, aby uniknąć konfliktów.");
            getLogger().severe("!! Odinstaluj wersję DEMO (APPDemo), aby używać pełnej wersji.");
            getLogger().severe("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            // Disabling does not end this method, so the return below is needed to skip the rest
            // of the setup.
            pm.disablePlugin(this);
            return;
        }

        // The LanguageManager loads first (getConfig reads config.yml for its lang), so the version
        // and section messages of setupMainConfig can be looked up.
        this.langManager = new LanguageManager(this);
        // Loads config.yml and runs the version and section checks, whose log text comes from the
        // LanguageManager built on the line above.
        setupMainConfig();
        // The language code "error" is the failure marker these checks rely on; nothing further
        // can be logged in the selected language after it.
        if ("error".equals(langManager.getLanguageCode())) {
            getLogger().severe("Critical error loading language files! Disabling plugin...");
            disablePlugin();
            return;
        }
        if (!checkDependencies()) {
            disablePlugin();
            return;
        }
        List<String> authors = getDescription().getAuthors();
        // List.contains compares with equals, so the author entry in the plugin description must
        // match exactly, including case.
        if (!authors.contains("ExampleAuthor")) {
            String unauthorizedMsg = (this.langManager != null && !this.langManager.getLanguageCode().equals("error"))
                    ? this.langManager.getMessage("log.author.fail")
                    : "[APPDemo] Unauthorized author! Disabling plugin.";
            getLogger().severe(unauthorizedMsg);
            disablePlugin();
            return;
        }
        if (config == null) {
            String configNullMsg = (this.langManager != null && !this.langManager.getLanguageCode().equals("error"))
                    ? this.langManager.getMessage("internalError.configNull")
                    : "[APPDemo] Internal Error: Configuration not loaded.";
            getLogger().severe(configNullMsg);
            disablePlugin();
            return;
        }

        // The manager is built, its files are loaded and its records are read in that order; the
        // listener is registered only after this, so the event handlers do not see a null manager
        // during a normal enable.
        this.blockDataManager = new BlockDataManager(this, this.config, this.langManager);
        this.blockDataManager.loadFiles();
        this.blockDataManager.loadRecords();
        registerCommands();
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info(langManager.getFormattedMessage("log.enable.done",
                new String[]{"{pluginName}", "{version}"},
                new String[]{getDescription().getName(), getDescription().getVersion()}));
    }

    /**
     * The null and "error" checks cover a disable that follows an early return in onEnable, when
     * the managers were never built; in that case the English fallback text is logged.
     */
    @Override
    public void onDisable() {
        getLogger().info(langManager != null && !langManager.getLanguageCode().equals("error") ? langManager.getMessage("log.disable.start") : "Disabling "+getDescription().getName()+"...");
        if (this.blockDataManager != null) {
            // Block data is written out only when the manager was created.
            this.blockDataManager.saveFiles();
        }
        getLogger().info(langManager != null && !langManager.getLanguageCode().equals("error") ? langManager.getMessage("log.disable.done") : getDescription().getName() + " has been disabled.");
    }


    private void setupMainConfig() {
        // saveDefaultConfig writes the bundled config.yml only if no file exists, so existing
        // edits are kept; reloadConfig then re-reads the file and refreshes the config field.
        saveDefaultConfig();
        reloadConfig();

        if (this.config == null) {
            getLogger().severe("Nie udało się załadować config.yml w setupMainConfig!");
            return;
        }
        checkAndSaveConfigVersion();
        checkRequiredSections();
    }

    /**
     * Compares the "Version" string in config.yml with the plugin description version. A missing
     * key reads as "0". Example: config "1.0" against plugin "1.2" logs a mismatch warning with
     * {current}=1.0 and {plugin}=1.2, sets Version to "1.2" and saves the whole in-memory config.
     */
    private void checkAndSaveConfigVersion() {
        if (this.config == null) return;
        String configVersion = this.config.getString("Version", "0");
        String pluginVersion = getDescription().getVersion();

        if (!configVersion.equals(pluginVersion)) {
            String mismatchMsg = getMessage("log.config.versionMismatch");
            getLogger().warning(formatMessage(mismatchMsg, new String[]{"{current}", "{plugin}"}, new String[]{configVersion, pluginVersion}));
            this.config.set("Version", pluginVersion);
            saveConfig();
            String okMsg = getMessage("log.config.versionOk");
            getLogger().info(formatMessage(okMsg, "{version}", pluginVersion));
        }
    }

    /**
     * regionSettings must be a section, while lang only has to be present with any value. Both
     * warnings can appear, and the "loaded" line is logged only when neither section is missing.
     */
    private void checkRequiredSections() {
        if (this.config == null) {
            getLogger().severe("Cannot check required sections: config is null!");
            return;
        }
        boolean missing = false;
        if (!this.config.isConfigurationSection("regionSettings")) {
            getLogger().warning(formatMessage(getMessage("log.config.missingSection"), "{section}", "regionSettings"));
            missing = true;
        }
        if (!this.config.contains("lang")) {
            getLogger().warning(formatMessage(getMessage("log.config.missingSection"), "{section}", "lang"));
            missing = true;
        }
        if (!missing) {
            getLogger().info(getMessage("log.config.loaded"));
        }
    }

    @Override
    public void saveConfig() {
        if (this.config != null) {
            super.saveConfig();
        } else {
            getLogger().warning("[SaveConfig] Attempted to save null config.");
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (this.config == null) {
            getLogger().fine("Config was null, reloading...");
            reloadConfig();
            if (this.config == null) {
                getLogger().severe("Config is STILL null after reloadConfig()!");
            }
        }
        return this.config;
    }

    @Override
    public void reloadConfig() {
        super.reloadConfig();
        this.config = super.getConfig();
        getLogger().info("[APPDemo ReloadConfig] Main config.yml reloaded from file.");
        if (this.config == null) {
            getLogger().severe("[APPDemo ReloadConfig] Config is NULL after super.getConfig()!");
        }
    }

    /**
     * Without a LanguageManager the text is a fixed red error string instead of a looked-up
     * message.
     */
    public String getMessage(String key) {
        if (this.langManager == null) {
            getLogger().severe("[getMessage] LangManager is null! Cannot get message: " + key);
            return ChatColor.RED + "LangManager Error!";
        }
        return this.langManager.getMessage(key);
    }

    public String formatMessage(String message, String placeholder, String value) {
        return formatMessage(message, new String[]{placeholder}, new String[]{value});
    }

    /**
     * placeholders and replacements are passed together to LanguageManager.replaceAll as parallel
     * arrays, so each caller lists them in matching order.
     */
    public String formatMessage(String message, String[] placeholders, String[] replacements) {
        if (this.langManager == null) {
            getLogger().severe("[formatMessage] LangManager is null! Cannot format message: " + message);
            return ChatColor.RED + "LangManager Error formatting: " + message;
        }
        // Callers pass text that getMessage already looked up; only the placeholders are filled here.
        // A missing-key result is returned unchanged, with no placeholder substitution.
        if (message.startsWith("&e&oMissing key:")) {
            return message;
        }
        return this.langManager.replaceAll(message, placeholders, replacements);
    }

    public BlockDataManager getBlockDataManager() {
        return this.blockDataManager;
    }

    public LanguageManager getLangManager() {
        return this.langManager;
    }

    public boolean isDebugModeEnabled() {
        return debugModeEnabled;
    }

    public Set<String> getConfiguredWorldGuardRegionNames() {
        // An empty set is returned while the manager is absent, so callers need no null check for
        // that case.
        return blockDataManager != null ? blockDataManager.getRegionNames() : new HashSet<>();
    }

    public Set<String> getAllWorldGuardRegionIds() {
        // Returns an empty set when no manager exists, as above.
        return blockDataManager != null ? blockDataManager.getAllRegionIds() : new HashSet<>();
    }


    private void registerCommands() {
        // getCommand returns null when the command is not declared in the plugin description; this
        // plugin then handles the command itself and uses RegionTabCompleter for tab completion.
        if (getCommand("antpvpplugin") != null) {
            getCommand("antpvpplugin").setExecutor(this);
            getCommand("antpvpplugin").setTabCompleter(new RegionTabCompleter(this));
            getLogger().info(getMessage("log.commands.registered"));
        } else {
            getLogger().severe(getMessage("log.commands.notRegistered"));
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path below returns true, even on errors, so Bukkit never prints the usage text;
        // false only signals a command of another name.
        if (!command.getName().equalsIgnoreCase("antpvpplugin")) return false;

        if (this.langManager == null) {
            sender.sendMessage(ChatColor.RED + "Language manager error!");
            return true;
        }
        if (this.blockDataManager == null) {
            sender.sendMessage(getMessage("internalError.blockDataManagerNull"));
            getLogger().severe("Command execution attempt while BlockDataManager is null!");
            return true;
        }

        if (args.length == 0) {
            sendHelpMessage(sender, label);
            return true;
        }

        // Subcommands match in any case. Permissions: resetpvp needs antpvp.reset; reload,
        // addregion and changeregion need antpvp.admin; debug needs antpvp.debug and a player
        // sender.
        switch (args[0].toLowerCase()) {
            case "resetpvp":
                if (!sender.hasPermission("antpvp.reset")) {
                    sender.sendMessage(getMessage("commands.generic.noPermission"));
                    return true;
                }
                sender.sendMessage(getMessage("commands.resetpvp.start"));
                this.blockDataManager.resetPlayerBlocks();
                // The reset notice is broadcast to everyone on the server, not only to the sender.
                Bukkit.broadcastMessage(getMessage("player.resetBroadcast"));
                sender.sendMessage(getMessage("commands.resetpvp.done"));
                break;

            case "reload":
                if (!sender.hasPermission("antpvp.admin")) {
                    sender.sendMessage(getMessage("commands.generic.noPermission"));
                    return true;
                }
                sender.sendMessage(getMessage("commands.reload.start"));

                // Order matters: the file is re-read, then version and sections are checked and
                // saved, then languages reload, and only then is a new BlockDataManager built from
                // the fresh config; each early return leaves the existing manager in place.
                reloadConfig();
                if (this.config == null) {
                    sender.sendMessage(formatMessage(getMessage("commands.reload.error.configLoad"), "{error}", "Config became null after reloadConfig()"));
                    getLogger().severe("Config is null after reload, cannot continue reload process.");
                    return true;
                }

                checkAndSaveConfigVersion();
                checkRequiredSections();
                this.langManager.reload();
                if ("error".equals(langManager.getLanguageCode())) {
                    sender.sendMessage(formatMessage(getMessage("commands.reload.error.configLoad"), "{error}", "Language files failed to load after reload."));
                    getLogger().severe("Language manager failed to load after reload.");
                    return true;
                }


                sender.sendMessage(getMessage("commands.reload.managersInit"));
                // The new instance replaces the field that the event handlers and the tab
                // completer read, so events from here on go to it.
                this.blockDataManager = new BlockDataManager(this, getConfig(), this.langManager);
                sender.sendMessage(getMessage("commands.reload.configDone"));
                this.blockDataManager.loadFiles();
                this.blockDataManager.loadRecords();
                sender.sendMessage(getMessage("commands.reload.dataDone"));

                sender.sendMessage(getMessage("commands.reload.complete"));
                break;

            case "addregion":
                if (!sender.hasPermission("antpvp.admin")) {
                    sender.sendMessage(getMessage("commands.generic.noPermission"));
                    return true;
                }
                // Exactly three arguments are accepted: the subcommand, the region and the type.
                if (args.length != 3) {
                    sender.sendMessage(formatMessage(getMessage("commands.addregion.usage"), "{label}", label));
                    return true;
                }
                handleAddRegionCommand(sender, args[1], args[2]);
                break;

            case "changeregion":
                if (!sender.hasPermission("antpvp.admin")) {
                    sender.sendMessage(getMessage("commands.generic.noPermission"));
                    return true;
                }
                if (args.length != 3) {
                    sender.sendMessage(formatMessage(getMessage("commands.changeregion.usage"), "{label}", label));
                    return true;
                }
                handleChangeRegionCommand(sender, args[1], args[2]);
                break;

            case "debug":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(getMessage("commands.generic.playerOnly"));
                    return true;
                }
                if (!sender.hasPermission("antpvp.debug")) {
                    sender.sendMessage(getMessage("commands.generic.noPermission"));
                    return true;
                }
                // When turned on, the plugin logger's level is set to FINE, and it goes back to
                // INFO when turned off.
                this.debugModeEnabled = !this.debugModeEnabled;
                String stateKey = debugModeEnabled ? "commands.debug.state.on" : "commands.debug.state.off";
                String infoKey = debugModeEnabled ? "commands.debug.info.on" : "commands.debug.info.off";
                sender.sendMessage(formatMessage(getMessage("commands.debug.toggle"), "{state}", getMessage(stateKey)));
                getLogger().setLevel(debugModeEnabled ? Level.FINE : Level.INFO);
                sender.sendMessage(getMessage(infoKey));
                break;

            default:
                // An unknown subcommand gets the error line with {subcommand} and {label} filled
                // in, followed by the full help.
                sender.sendMessage(formatMessage(getMessage("commands.generic.unknownSubcommand"), new String[]{"{subcommand}", "{label}"}, new String[]{args[0], label}));
                sendHelpMessage(sender, label);
                break;
        }
        return true;
    }

    private void sendHelpMessage(CommandSender sender, String label) {
        if (this.langManager == null) {
            sender.sendMessage(ChatColor.RED + "Error: Language manager not loaded.");
            return;
        }
        sender.sendMessage(formatMessage(getMessage("help.header"), "{version}", getDescription().getVersion()));
        sender.sendMessage(formatMessage(getMessage("help.line.resetpvp"), "{label}", label));
        sender.sendMessage(formatMessage(getMessage("help.line.reload"), "{label}", label));
        sender.sendMessage(formatMessage(getMessage("help.line.addregion"), "{label}", label));
        sender.sendMessage(formatMessage(getMessage("help.line.changeregion"), "{label}", label));
        // Only the debug line depends on permission; the other lines are shown to every sender.
        if (sender.hasPermission("antpvp.debug")) {
            sender.sendMessage(formatMessage(getMessage("help.line.debug"), "{label}", label));
        }
        sender.sendMessage(getMessage("help.footer"));
    }

    /**
     * Example: "addregion Spawn PVP" gives key "spawn" and type "pvp", and writes
     * regionSettings.spawn.name=Spawn, .type=pvp and .permission="" (the value is "antpvp.builder"
     * only for restrict). The key is also appended to the "regions" list, then the file is saved
     * and the block manager reloaded.
     */
    private void handleAddRegionCommand(CommandSender sender, String regionName, String typeArg) {
        if(langManager == null) { sender.sendMessage(ChatColor.RED + "Lang Error"); return; }
        FileConfiguration config = getConfig();
        if (config == null) { sender.sendMessage(getMessage("internalError.configNull")); return; }

        String keyName = regionName.toLowerCase();
        String normalizedType = typeArg.toLowerCase();

        if (!isValidRegionType(normalizedType)) {
            sender.sendMessage(getMessage("commands.addregion.invalidType")); return;
        }

        Set<String> configuredRegions = getConfiguredWorldGuardRegionNames();
        // The argument is lowercased before the lookup, so this check matches only names that the
        // manager's set holds in lowercase.
        if (configuredRegions != null && configuredRegions.contains(regionName.toLowerCase())) {
            sender.sendMessage(formatMessage(getMessage("commands.addregion.alreadyExistsWG"), "{region}", regionName));
            return;
        }

        if (config.contains("regionSettings." + keyName)) {
            sender.sendMessage(formatMessage(getMessage("commands.addregion.alreadyExistsKey"), "{key}", keyName));
            return;
        }

        String basePath = "regionSettings." + keyName;
        config.set(basePath + ".name", regionName);
        config.set(basePath + ".type", normalizedType);
        config.set(basePath + ".permission", normalizedType.equals("restrict") ? "antpvp.builder" : "");

        List<String> managedRegions = config.getStringList("regions");
        // A key already present in the regions list only triggers a notice; the settings written
        // above are still saved.
        if (!managedRegions.contains(keyName)) {
            managedRegions.add(keyName);
            config.set("regions", managedRegions);
        } else {
            sender.sendMessage(formatMessage(getMessage("commands.addregion.keyExists"), "{key}", keyName));
        }

        sender.sendMessage(formatMessage(getMessage("commands.addregion.settingsAdded"),
                new String[]{"{region}", "{key}", "{type}"}, new String[]{regionName, keyName, normalizedType}));

        saveConfig();
        sender.sendMessage(getMessage("commands.addregion.saved"));

        if (blockDataManager != null) {
            blockDataManager.reload();
        }
    }

    /**
     * The key is lowercased and must already exist under regionSettings; that existence check runs
     * before the type check. The permission is rebuilt from the new type, not kept.
     */
    private void handleChangeRegionCommand(CommandSender sender, String regionKey, String newTypeArg) {
        if(langManager == null) { sender.sendMessage(ChatColor.RED + "Lang Error"); return; }
        FileConfiguration config = getConfig();
        if (config == null) { sender.sendMessage(getMessage("internalError.configNull")); return; }

        String keyName = regionKey.toLowerCase();
        String normalizedType = newTypeArg.toLowerCase();
        String sectionPath = "regionSettings." + keyName;

        if (!config.contains(sectionPath)) {
            sender.sendMessage(formatMessage(getMessage("commands.changeregion.notFound"), "{key}", keyName)); return;
        }
        if (!isValidRegionType(normalizedType)) {
            sender.sendMessage(getMessage("commands.changeregion.invalidType")); return;
        }

        // "???" shows up in the change message when the section has no type entry.
        String oldType = config.getString(sectionPath + ".type", "???");
        String oldPerm = config.getString(sectionPath + ".permission", "");
        String newPerm = normalizedType.equals("restrict") ? "antpvp.builder" : "";

        config.set(sectionPath + ".type", normalizedType);
        config.set(sectionPath + ".permission", newPerm);

        sender.sendMessage(formatMessage(getMessage("commands.changeregion.typeChanged"),
                new String[]{"{key}", "{oldType}", "{newType}"}, new String[]{keyName, oldType, normalizedType}));

        String noneStr = getMessage("commands.changeregion.permValue.none");
        // Example: changing a key from restrict to pvp turns "antpvp.builder" into "", which
        // reports {oldPerm}=antpvp.builder and {newPerm}=the localized none text. Going from pvp
        // to default leaves "" on both sides and reports the permission as unchanged.
        if (!Objects.equals(oldPerm, newPerm)) {
            sender.sendMessage(formatMessage(getMessage("commands.changeregion.permChanged"),
                    new String[]{"{oldPerm}", "{newPerm}"}, new String[]{ (oldPerm == null || oldPerm.isEmpty() ? noneStr : oldPerm), (newPerm.isEmpty() ? noneStr : newPerm)}));
        } else {
            sender.sendMessage(formatMessage(getMessage("commands.changeregion.permUnchanged"), "{perm}", (newPerm.isEmpty() ? noneStr : newPerm)));
        }
        saveConfig();
        sender.sendMessage(getMessage("commands.changeregion.saved"));

        if (blockDataManager != null) { blockDataManager.reload(); }
    }

    /**
     * Callers lowercase the argument first, so "PVP" is accepted as "pvp".
     */
    private boolean isValidRegionType(String type) {
        return type.equals("default") || type.equals("pvp") || type.equals("restrict");
    }


    @EventHandler(priority = EventPriority.NORMAL)
    public void onBlockPlace(BlockPlaceEvent event) {
        // This check does by hand what ignoreCancelled does for the break handler.
        if (event.isCancelled()) return;
        if (langManager == null) return;
        if (blockDataManager != null) {
            blockDataManager.onBlockPlace(event);
        } else {
            getLogger().warning(getMessage("internalError.blockDataManagerNull"));
        }
    }

    /**
     * HIGH priority runs after the LOWEST, LOW and NORMAL handlers of other plugins, and
     * ignoreCancelled skips breaks that one of them has already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (langManager == null) return;
        if (blockDataManager != null) {
            blockDataManager.onBlockBreak(event);
        } else {
            getLogger().warning(getMessage("internalError.blockDataManagerNull"));
        }
    }

    /**
     * WorldGuard is checked before WorldEdit, and the first missing or disabled one ends the
     * check, so only that one is logged.
     */
    private boolean checkDependencies() {
        PluginManager pm = Bukkit.getPluginManager();
        Plugin worldGuard = pm.getPlugin("WorldGuard");
        if (worldGuard == null || !worldGuard.isEnabled()) {
            logSevereDependencyError("WorldGuard");
            return false;
        }
        Plugin worldEdit = pm.getPlugin("WorldEdit");
        if (worldEdit == null || !worldEdit.isEnabled()) {
            logSevereDependencyError("WorldEdit");
            return false;
        }
        getLogger().info(getMessage("log.dependencies.ok"));
        return true;
    }

    private void logSevereDependencyError(String dependencyName) {
        String errorMsg = formatMessage(getMessage("log.dependencies.fail"), "{dependency}", dependencyName);
        getLogger().severe(errorMsg);
    }

    private void disablePlugin() {
        String disableMsg = (langManager != null && !langManager.getLanguageCode().equals("error")) ? getMessage("log.disable.start") : "Disabling " + getDescription().getName() + "...";
        getLogger().severe(disableMsg);
        // Bukkit then calls onDisable, which saves block data if the manager exists.
        getServer().getPluginManager().disablePlugin(this);
    }
}
