/*
 * Wires the bounty plug-in together on enable. It builds the settings holder, then the message
 * helper with its placeholder hook, then a BountyManager that is given storage, boss bar, compass
 * and webhook helpers. It then binds the /bounty command and the event listener to that manager
 * and calls restore last. On disable it passes control to bountyManager.shutdown, and logInfo
 * forwards text to the message manager.
 */
package me.torlatix;

import me.torlatix.command.BountyCommand;
import me.torlatix.config.ConfigManager;
import me.torlatix.hook.DiscordWebhookHook;
import me.torlatix.hook.PlaceholderHook;
import me.torlatix.listener.BountyListener;
import me.torlatix.manager.BossBarManager;
import me.torlatix.manager.BountyManager;
import me.torlatix.manager.CompassManager;
import me.torlatix.manager.MessageManager;
import me.torlatix.storage.BountyStorage;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class ZackBounty extends JavaPlugin {
    private MessageManager messageManager;
    private BountyManager bountyManager;

    @Override
    public void onEnable() {
        // ConfigManager comes first because every other helper takes it, and its constructor
        // already loads data.yml, config.yml and messages.yml.
        ConfigManager configManager = new ConfigManager(this);
        // PlaceholderAPI's placeholders are applied only when that plug-in is there at enable.
        PlaceholderHook placeholderHook = new PlaceholderHook(Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI"));
        this.messageManager = new MessageManager(this, configManager, placeholderHook);
        this.bountyManager = new BountyManager(
                this,
                configManager,
                messageManager,
                new BountyStorage(this, configManager),
                new BossBarManager(messageManager),
                new CompassManager(configManager),
                new DiscordWebhookHook(this, configManager, messageManager)
        );
        getCommand("bounty").setExecutor(new BountyCommand(configManager, messageManager, bountyManager));
        Bukkit.getPluginManager().registerEvents(new BountyListener(bountyManager), this);
        // Restoring waits until every helper it uses exists and the listener and command are
        // registered.
        bountyManager.restore();
    }

    @Override
    public void onDisable() {
        bountyManager.shutdown();
    }

    public void logInfo(String text) {
        messageManager.log(text);
    }
}
