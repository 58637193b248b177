/*
 * Holds the plug-in's three YAML files. Config and messages are reloaded together and replaced as
 * new objects. The data configuration is loaded once in the constructor and written back through
 * saveData. durationSeconds and isWorldAllowed read whichever config object is current.
 */
package me.torlatix.config;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import me.torlatix.ZackBounty;
import me.torlatix.util.TimeUtil;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/** config.yml and messages.yml come from the jar when missing; data.yml holds the bounty. */
public final class ConfigManager {
    private final ZackBounty plugin;
    private final File dataFile;
    private final FileConfiguration data;
    private FileConfiguration config;
    private FileConfiguration messages;

    public ConfigManager(ZackBounty plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
        // data is final and never reloaded, so a reload leaves the in-memory bounty data as it is.
        this.data = YamlConfiguration.loadConfiguration(dataFile);
        reload();
    }

    public void reload() {
        this.config = load("config.yml");
        this.messages = load("messages.yml");
    }

    private FileConfiguration load(String name) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            // With replace set to false, and reached only when the file is absent, an edited file
            // is never overwritten.
            plugin.saveResource(name, false);
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration config() {
        return config;
    }

    public FileConfiguration messages() {
        return messages;
    }

    public FileConfiguration data() {
        return data;
    }

    public void saveData() {
        try {
            data.save(dataFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save data.yml: " + exception.getMessage());
        }
    }

    /**
     * A duration such as "5m" in seconds; the fallback when the setting is missing or invalid.
     */
    public long durationSeconds(String path, long fallback) {
        // A missing path passes null, which parseDuration turns into empty, so the fallback is
        // used; "5m" gives 300.
        return TimeUtil.parseDuration(config.getString(path)).map(Duration::getSeconds).orElse(fallback);
    }

    public boolean isWorldAllowed(String worldName) {
        return !config.getStringList("bounty.blocked-worlds").contains(worldName);
    }
}
