/*
 * Persists at most one bounty as flat top-level keys in the data configuration from ConfigManager,
 * and calls saveData after each change. The active flag gates loading: save sets it true, and
 * clear wipes every top-level key and sets it false. Load rebuilds the Bounty from those keys.
 * When a stored id does not parse as a UUID, it logs a warning and clears the data, so the bad
 * entry is not read again.
 */
package me.torlatix.storage;

import java.util.Optional;
import java.util.UUID;

import me.torlatix.ZackBounty;
import me.torlatix.config.ConfigManager;
import me.torlatix.model.Bounty;

import org.bukkit.configuration.file.FileConfiguration;

public final class BountyStorage {
    private final ZackBounty plugin;
    private final ConfigManager configManager;

    public BountyStorage(ZackBounty plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public void save(Bounty bounty) {
        FileConfiguration data = configManager.data();
        data.set("active", true);
        data.set("target-id", bounty.targetId().toString());
        data.set("target-name", bounty.targetName());
        // A missing creator is stored as an empty string, which load turns back into null.
        data.set("creator-id", bounty.creatorId() == null ? "" : bounty.creatorId().toString());
        data.set("creator-name", bounty.creatorName());
        data.set("duration-millis", bounty.durationMillis());
        data.set("deadline-epoch-millis", bounty.deadlineEpochMillis());
        data.set("remaining-paused-millis", bounty.remainingPausedMillis());
        data.set("paused", bounty.paused());
        configManager.saveData();
    }

    public Optional<Bounty> load() {
        FileConfiguration data = configManager.data();
        if (!data.getBoolean("active", false)) {
            return Optional.empty();
        }

        try {
            String creatorId = data.getString("creator-id", "");
            // UUID.fromString throws IllegalArgumentException for a blank or malformed target id,
            // which is handled by the catch below.
            return Optional.of(new Bounty(
                    UUID.fromString(data.getString("target-id", "")),
                    data.getString("target-name", "Unknown"),
                    creatorId == null || creatorId.isBlank() ? null : UUID.fromString(creatorId),
                    data.getString("creator-name", "Console"),
                    data.getLong("duration-millis"),
                    data.getLong("deadline-epoch-millis"),
                    data.getLong("remaining-paused-millis"),
                    data.getBoolean("paused")
            ));
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Ignoring invalid saved bounty data: " + exception.getMessage());
            clear();
            return Optional.empty();
        }
    }

    public void clear() {
        FileConfiguration data = configManager.data();
        // Removing every top-level key, not just active, drops each field that save wrote.
        for (String key : data.getKeys(false)) {
            data.set(key, null);
        }
        data.set("active", false);
        configManager.saveData();
    }
}
