/*
 * Resolves message keys to colour-translated text for the plugin. reload() reads the "lang" code
 * from the main config and loads two YAML sources: defaults bundled in the JAR under
 * lang_internal/, and a user file under lang/ in the data folder, which is copied from the JAR
 * when missing. Lookups try the user file only for keys with an editable prefix, then fall back to
 * the internal defaults. The format methods substitute placeholders into the result of getMessage.
 */
package org.ixmerel;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class LanguageManager {

    private final Main plugin;
    private FileConfiguration userConfig = null;
    private FileConfiguration defaultConfig = null;
    private String languageCode = "en";

    /**
     * Only keys under these prefixes can be overridden by the user file; every other key always
     * comes from the internal defaults, so editing it on disk has no effect.
     */
    private static final Set<String> EDITABLE_PREFIXES = new HashSet<>(Arrays.asList(
            "commands.",
            "player.",
            "help."
    ));

    public LanguageManager(Main plugin) {
        this.plugin = plugin;
        reload();
    }

    private boolean isEditableKey(String key) {
        if (key == null) return false;
        for (String prefix : EDITABLE_PREFIXES) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no main config, both sources are cleared and the code is set to "error", so every later
     * getMessage call yields the built-in missing-key text.
     */
    public void reload() {
        FileConfiguration mainConfig = plugin.getConfig();
        if (mainConfig == null) {
            System.out.println("[APPDemo Lang Critical] Main config is null! Cannot load language.");
            this.userConfig = null;
            this.defaultConfig = null;
            this.languageCode = "error";
            return;
        }
        // The code is lower-cased, so "EN" in the config selects en.yml.
        String configLang = mainConfig.getString("lang", "en").toLowerCase();

        loadLanguage(configLang);
    }

    /**
     * Resets all state first, so a failed reload keeps no messages from the previous language. If
     * the requested internal file is absent, English is tried instead: "de" without
     * lang_internal/de.yml ends with languageCode "en" and reads lang/en.yml. If "en" itself
     * fails, the method logs and returns with no sources.
     */
    private void loadLanguage(String lang) {
        defaultConfig = null;
        userConfig = null;
        languageCode = "error";

        loadInternalDefaults(lang);

        if (defaultConfig == null && !lang.equals("en")) {
            // defaultConfig is null at this point, so getConfigValue returns the given text.
            getLogger().warning(getConfigValue("lang.fallbackAttempt", "[Lang] Attempting to load internal English (en.yml) as fallback..."));
            loadInternalDefaults("en");
            if (defaultConfig != null) {
                languageCode = "en";
            }
        } else if (defaultConfig == null) {
            getLogger().severe(getConfigValue("lang.criticalFail", "[Lang] Could not load even internal en.yml! Messages will not work correctly."));
            return;
        } else {
            languageCode = lang;
        }

        File fileLang = new File(plugin.getDataFolder(), "lang" + File.separator + languageCode + ".yml");
        File langDir = new File(plugin.getDataFolder(), "lang");

        if (!langDir.exists()) {
            if (!langDir.mkdirs()) {
                getLogger().severe("[Lang] Could not create 'lang' directory!");
            }
        }

        if (!fileLang.exists()) {
            getLogger().warning("[Lang] User language file '" + fileLang.getName() + "' not found. Copying simplified default from JAR...");
            try {
                // Bukkit's saveResource throws IllegalArgumentException when the JAR has no such
                // resource, which is the case caught below.
                plugin.saveResource("lang/" + languageCode + ".yml", false);
                userConfig = YamlConfiguration.loadConfiguration(fileLang);
                if (userConfig == null) {
                    getLogger().severe(getConfigValue("lang.loadError", "[Lang] Failed to load user language file '{file}'! Check YAML syntax.").replace("{file}", fileLang.getName()));
                } else {
                    getLogger().info(getConfigValue("lang.loaded", "[Lang] Successfully loaded user language file: {file}").replace("{file}", fileLang.getName()));
                }
            } catch (IllegalArgumentException e) {
                getLogger().severe(getConfigValue("lang.jarCopyFail", "[Lang] Could not copy simplified lang/{langCode}.yml from JAR!").replace("{langCode}", languageCode));
                userConfig = null;
            }
        } else {
            userConfig = YamlConfiguration.loadConfiguration(fileLang);
            if (userConfig == null) {
                getLogger().severe(getConfigValue("lang.diskLoadFail", "[Lang] Failed to load user {file} from disk! Check YAML syntax.").replace("{file}", fileLang.getName()));
            } else {
                getLogger().info(getConfigValue("lang.loaded", "[Lang] Successfully loaded user language file: {file}").replace("{file}", fileLang.getName()));
            }
        }

        // Without a user file, editable keys fall through to the internal defaults in lookupValue.
        if (userConfig == null && defaultConfig != null) {
            getLogger().warning(getConfigValue("lang.usingJarDefaultsOnly", "[Lang] Using internal default values only for language: {lang}").replace("{lang}", languageCode));
        }
    }

    /**
     * Sets defaultConfig from the JAR resource read as UTF-8, or to null if the resource is
     * missing or cannot be read; try-with-resources closes the reader.
     */
    private void loadInternalDefaults(String lang) {
        String resourcePath = "lang_internal/" + lang + ".yml";
        InputStream internalStream = plugin.getResource(resourcePath);
        if (internalStream != null) {
            try (InputStreamReader reader = new InputStreamReader(internalStream, StandardCharsets.UTF_8)) {
                defaultConfig = YamlConfiguration.loadConfiguration(reader);
                getLogger().fine("[Lang] Loaded internal defaults for '" + lang + "' from " + resourcePath);
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "[Lang] Error reading internal language file from JAR: " + resourcePath, e);
                defaultConfig = null;
            }
        } else {
            getLogger().warning("[Lang] Internal language file not found in JAR for: " + resourcePath);
            defaultConfig = null;
        }
    }

    /**
     * Reads only the internal defaults; the loader uses it for its own log text, which can run
     * before any user file is loaded.
     */
    private String getConfigValue(String key, String defaultValue) {
        if (defaultConfig != null) {
            return defaultConfig.getString(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Editable keys check the user file first and fall through to the internal defaults when
     * absent there; non-editable keys go straight to the internal defaults. defaultValue is
     * returned only when both miss.
     */
    private String lookupValue(String key, String defaultValue) {
        String value = null;

        if (isEditableKey(key)) {
            if (userConfig != null && userConfig.contains(key)) {
                value = userConfig.getString(key);
                getLogger().log(Level.FINEST, "[Lang] Found user-editable key '{0}' in external file.", key);
            }
        }

        if (value == null) {
            if (defaultConfig != null) {
                value = defaultConfig.getString(key);
                if (value != null) {
                    getLogger().log(Level.FINEST, "[Lang] Found key '{0}' in internal file (used as primary for non-editable or fallback for editable).", key);
                }
            }
        }

        if (value == null) {
            getLogger().log(Level.FINEST, "[Lang] Key '{0}' not found in any config. Returning defaultValue.", key);
            return defaultValue;
        }

        return value;
    }

    /**
     * A missing key yields the internal lang.missingKey format with {key} replaced by the path:
     * "&e&oMissing key: {key}" for path "x.y" gives yellow italic "Missing key: x.y". Colour codes
     * written with & are translated before any placeholder substitution, so an & inside a
     * replacement value stays literal.
     */
    public String getMessage(String path) {
        getLogger().log(Level.FINE, "[Lang][getString] Requesting path: " + path);

        String value = lookupValue(path, null);

        if (value == null) {
            String missingKeyFormat = getConfigValue("lang.missingKey", "&e&oMissing key: {key}");
            getLogger().warning("[Lang][getString] Missing translation key: '" + path + "' in internal language files ('" + languageCode + "' effective). Using fallback format.");
            String result = replacePlaceholder(missingKeyFormat, "{key}", path);
            return ChatColor.translateAlternateColorCodes('&', result);
        }

        return ChatColor.translateAlternateColorCodes('&', value);
    }

    /**
     * Replaces the pairs in order and skips any pair with a null side; null arrays or arrays of
     * unequal length leave the text unchanged. Later pairs also see earlier replacements: with
     * {"{a}","{b}"} and {"{b}","x"}, "{a}" becomes "x".
     */
    public String replaceAll(String completeString, String[] placeholders, String[] replaces) {
        if (completeString == null) return "Error: Null message";
        if (placeholders == null || replaces == null || placeholders.length != replaces.length) {
            return completeString;
        }

        for (int i = 0; i < placeholders.length; i++) {
            if (placeholders[i] != null && replaces[i] != null) {
                completeString = completeString.replace(placeholders[i], replaces[i]);
            }
        }
        return completeString;
    }

    public String replacePlaceholder(String completeString, String placeholder, String replace) {
        // A null message becomes a fixed error text instead of null, so the result can always be
        // sent.
        if (completeString == null) return "Error: Null message";
        if (placeholder == null || replace == null) return completeString;
        return completeString.replace(placeholder, replace);
    }

    public String getFormattedMessage(String path, String[] placeholders, String[] replaces) {
        return replaceAll(getMessage(path), placeholders, replaces);
    }

    public String getPlaceholderMessage(String path, String placeholder, String replace) {
        return replacePlaceholder(getMessage(path), placeholder, replace);
    }

    public String getLanguageCode() {
        return languageCode;
    }

    private Logger getLogger() {
        return plugin.getLogger();
    }
}
