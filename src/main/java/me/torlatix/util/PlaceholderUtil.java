/*
 * Builds the name-to-value map used for bounty message placeholders, covering the target, the
 * creator, the preformatted remaining time and the target's position. When no target Player is
 * given, the position keys are still filled with offline and question-mark values, so the same
 * eight keys are always present.
 */
package me.torlatix.util;

import java.util.HashMap;
import java.util.Map;

import me.torlatix.model.Bounty;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class PlaceholderUtil {
    private PlaceholderUtil() {
    }

    public static Map<String, String> forBounty(Bounty bounty, Player target, String remaining) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("target", bounty.targetName());
        placeholders.put("creator", bounty.creatorName());
        placeholders.put("remaining", remaining);

        if (target != null) {
            Location location = target.getLocation();
            World world = location.getWorld();
            placeholders.put("world", world.getName());
            placeholders.put("dimension", dimensionName(world));
            // Block coordinates are whole numbers, so a position such as x 10.7 appears as 10.
            placeholders.put("x", Integer.toString(location.getBlockX()));
            placeholders.put("y", Integer.toString(location.getBlockY()));
            placeholders.put("z", Integer.toString(location.getBlockZ()));
        } else {
            placeholders.put("world", "offline");
            placeholders.put("dimension", "offline");
            placeholders.put("x", "?");
            placeholders.put("y", "?");
            placeholders.put("z", "?");
        }

        return placeholders;
    }

    /**
     * Renames the three standard environments; any other value falls back to its enum constant
     * name.
     */
    private static String dimensionName(World world) {
        return switch (world.getEnvironment()) {
            case NORMAL -> "OVERWORLD";
            case NETHER -> "NETHER";
            case THE_END -> "END";
            default -> world.getEnvironment().name();
        };
    }
}
