/*
 * Points players' compasses at the bounty target when compass tracking is enabled, and back at
 * their own world's spawn on reset.
 */
package me.torlatix.manager;

import me.torlatix.config.ConfigManager;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class CompassManager {
    private final ConfigManager configManager;

    public CompassManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public void update(Player player, Location targetLocation) {
        if (!configManager.config().getBoolean("compass.enabled", true)) {
            return;
        }
        // Players outside a NORMAL-environment world keep their current compass target.
        if (player.getWorld().getEnvironment() != World.Environment.NORMAL || targetLocation.getWorld() == null) {
            return;
        }
        player.setCompassTarget(targetLocation);
    }

    /**
     * Ignores compass.enabled, so a reset still points the compass at spawn when tracking is off.
     */
    public void reset(Player player) {
        player.setCompassTarget(player.getWorld().getSpawnLocation());
    }
}
