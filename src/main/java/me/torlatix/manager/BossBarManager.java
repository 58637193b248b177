/*
 * Owns at most one Adventure boss bar, held in a field that show sets and hide clears. While the
 * field is set, a late joiner can be given the bar and its title and fill can change in place.
 * While it is null, those calls do nothing.
 */
package me.torlatix.manager;

import java.util.Map;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * One bar at a time, titled from messages.yml boss-bar.title.
 */
public final class BossBarManager {
    private final MessageManager messageManager;
    private BossBar bossBar;

    public BossBarManager(MessageManager messageManager) {
        this.messageManager = messageManager;
    }

    public void show(Map<String, String> placeholders) {
        // Hiding first takes the old bar off every online player before the field is overwritten;
        // otherwise they would keep a bar no longer tracked.
        hide();
        this.bossBar = BossBar.bossBar(messageManager.component("boss-bar.title", null, placeholders), 1.0F, BossBar.Color.RED, BossBar.Overlay.PROGRESS);
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.showBossBar(bossBar);
        }
    }

    public void showTo(Player player) {
        if (bossBar != null) {
            player.showBossBar(bossBar);
        }
    }

    public void update(Map<String, String> placeholders, float progress) {
        if (bossBar != null) {
            bossBar.name(messageManager.component("boss-bar.title", null, placeholders));
            bossBar.progress(progress);
        }
    }

    public void hide() {
        if (bossBar == null) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.hideBossBar(bossBar);
        }
        this.bossBar = null;
    }
}
