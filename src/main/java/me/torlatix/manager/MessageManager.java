/*
 * Turns entries from the messages file into Adventure components and delivers them as chat,
 * broadcasts, titles and sounds. All player-facing text passes through render. It first replaces
 * %key% placeholders from the caller's map, plus %prefix%, then lets the placeholder hook process
 * the text for the given player (null for broadcasts and titles), and finally parses the result as
 * MiniMessage. A missing string renders as empty text, and a missing list sends nothing.
 */
package me.torlatix.manager;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.torlatix.ZackBounty;
import me.torlatix.config.ConfigManager;
import me.torlatix.hook.PlaceholderHook;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MessageManager {
    private final ZackBounty plugin;
    private final ConfigManager configManager;
    private final PlaceholderHook placeholderHook;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public MessageManager(ZackBounty plugin, ConfigManager configManager, PlaceholderHook placeholderHook) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.placeholderHook = placeholderHook;
    }

    public void send(Player player, String path) {
        send(player, path, Map.of());
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        // Console senders render with no player, so the placeholder hook receives null.
        sender.sendMessage(component(path, sender instanceof Player player ? player : null, placeholders));
    }

    public void send(Player player, String path, Map<String, String> placeholders) {
        player.sendMessage(component(path, player, placeholders));
    }

    public Component component(String path, Player player, Map<String, String> placeholders) {
        String raw = configManager.messages().getString(path, "");
        return render(raw, player, placeholders);
    }

    public Component render(String text, Player player, Map<String, String> placeholders) {
        // Works on a copy, so caller maps such as Map.of() are never changed; the prefix entry
        // overrides any prefix key the caller passed.
        Map<String, String> merged = new HashMap<>(placeholders);
        merged.put("prefix", configManager.messages().getString("prefix", ""));
        String rendered = text;
        for (Map.Entry<String, String> entry : merged.entrySet()) {
            rendered = rendered.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        // The hook runs after this method's own replacements, so only %...% tokens left unmatched
        // reach it.
        rendered = placeholderHook.apply(player, rendered);
        return miniMessage.deserialize(rendered);
    }

    public void broadcastLines(String path, Map<String, String> placeholders) {
        List<String> lines = configManager.messages().getStringList(path);
        for (String line : lines) {
            // Each list entry is one separate message, sent to the whole server audience.
            Bukkit.getServer().sendMessage(render(line, null, placeholders));
        }
    }

    public void showTitle(String path, Map<String, String> placeholders) {
        // Fade and stay times are set in game ticks and multiplied by 50 ms; the defaults of 10,
        // 70 and 20 ticks become 0.5 s, 3.5 s and 1 s. The title is rendered once without a player
        // and shown to everyone.
        Title title = Title.title(
                render(configManager.messages().getString(path + ".title", ""), null, placeholders),
                render(configManager.messages().getString(path + ".subtitle", ""), null, placeholders),
                Title.Times.times(
                        Duration.ofMillis(configManager.messages().getLong(path + ".fade-in", 10L) * 50L),
                        Duration.ofMillis(configManager.messages().getLong(path + ".stay", 70L) * 50L),
                        Duration.ofMillis(configManager.messages().getLong(path + ".fade-out", 20L) * 50L)
                )
        );
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.showTitle(title);
        }
    }

    public void playSound(String path) {
        // Plays only when both the global sounds.enabled in config and the sound's own enabled
        // flag in messages are true.
        if (!configManager.config().getBoolean("sounds.enabled", true) || !configManager.messages().getBoolean(path + ".enabled", true)) {
            return;
        }
        String key = configManager.messages().getString(path + ".key", "minecraft:block.note_block.pling");
        float volume = (float) configManager.messages().getDouble(path + ".volume", 1.0D);
        float pitch = (float) configManager.messages().getDouble(path + ".pitch", 1.0D);
        // The sound plays on the master channel, with a volume and pitch of 1 unless configured.
        Sound sound = Sound.sound(Key.key(key), Sound.Source.MASTER, volume, pitch);
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.playSound(sound);
        }
    }

    public void log(String text) {
        // Removes anything shaped like a <tag> before logging, so "<red>Done</red>" is logged as
        // "Done".
        plugin.getLogger().info(text.replaceAll("<[^>]+>", ""));
    }
}
