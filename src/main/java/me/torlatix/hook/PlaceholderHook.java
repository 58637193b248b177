/*
 * Runs PlaceholderAPI replacement only when the flag given at construction is true, otherwise
 * returns the text unchanged.
 */
package me.torlatix.hook;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

public final class PlaceholderHook {
    private final boolean enabled;

    public PlaceholderHook(boolean enabled) {
        this.enabled = enabled;
    }

    public String apply(Player player, String text) {
        return enabled ? PlaceholderAPI.setPlaceholders(player, text) : text;
    }
}
