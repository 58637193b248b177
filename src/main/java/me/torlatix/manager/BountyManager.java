/*
 * Runs one server-wide bounty on a single player, from start to end. start or restore sets the
 * active Bounty, saves it and begins a heartbeat that runs tick about once a second. Each tick
 * ends the bounty when its time is up, and otherwise refreshes the boss bar and compasses, counts
 * down to coordinate broadcasts and action bars, and saves the bounty again. Join and quit events
 * pause the timer while the target is offline and resume it on return, unless the config ends the
 * bounty on logout. Removal, death, logout and expiry all finish through end, which clears state
 * and storage before announcing the outcome.
 */
package me.torlatix.manager;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.torlatix.ZackBounty;
import me.torlatix.config.ConfigManager;
import me.torlatix.hook.DiscordWebhookHook;
import me.torlatix.model.Bounty;
import me.torlatix.model.BountyEndReason;
import me.torlatix.storage.BountyStorage;
import me.torlatix.util.PlaceholderUtil;
import me.torlatix.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class BountyManager {
    private final ZackBounty plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final BountyStorage storage;
    private final BossBarManager bossBarManager;
    private final CompassManager compassManager;
    private final DiscordWebhookHook discordWebhookHook;

    /**
     * Null when no bounty is running; start refuses to begin a second one while this is set, and
     * end sets it back to null.
     */
    private Bounty activeBounty;
    /**
     * The repeating timer that runs tick; kept so it can be cancelled before a new one starts and
     * when the bounty ends or the plugin shuts down.
     */
    private BukkitTask heartbeatTask;
    /**
     * Seconds left until the next coordinate broadcast and the next action bar; tick lowers each
     * by one per run and reloads it from config when it reaches zero.
     */
    private long announcementCountdownSeconds;
    private long actionBarCountdownSeconds;

    public BountyManager(
            ZackBounty plugin,
            ConfigManager configManager,
            MessageManager messageManager,
            BountyStorage storage,
            BossBarManager bossBarManager,
            CompassManager compassManager,
            DiscordWebhookHook discordWebhookHook
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.storage = storage;
        this.bossBarManager = bossBarManager;
        this.compassManager = compassManager;
        this.discordWebhookHook = discordWebhookHook;
    }

    /**
     * Returns false when a bounty already exists or the target's world is not allowed; the reason
     * is sent only to player creators, so a console creator just gets false.
     */
    public boolean start(CommandSender creator, Player target, Duration duration) {
        if (activeBounty != null) {
            if (creator instanceof Player player) {
                messageManager.send(player, "commands.bounty-exists");
            }
            return false;
        }

        if (!configManager.isWorldAllowed(target.getWorld().getName())) {
            if (creator instanceof Player player) {
                messageManager.send(player, "commands.world-blocked");
            }
            return false;
        }

        // The console has no UUID, so its bounties store a null creator id and only the sender
        // name.
        UUID creatorId = creator instanceof Player player ? player.getUniqueId() : null;
        long durationMillis = duration.toMillis();
        // The end time is now plus the duration; a 30-minute bounty started at time t ends at t +
        // 1,800,000 ms.
        activeBounty = new Bounty(
                target.getUniqueId(),
                target.getName(),
                creatorId,
                creator.getName(),
                durationMillis,
                System.currentTimeMillis() + durationMillis,
                0L,
                false
        );
        // The bounty is saved before any message goes out, so restore can find it after a restart.
        storage.save(activeBounty);
        resetCountdowns();

        Map<String, String> placeholders = placeholders(target);
        messageManager.broadcastLines("broadcasts.started", placeholders);
        messageManager.showTitle("titles.started", placeholders);
        messageManager.playSound("sounds.started");
        discordWebhookHook.send("discord.started", placeholders);
        bossBarManager.show(placeholders);
        startHeartbeat();
        // The first coordinate broadcast goes out at once; later ones follow the countdown set by
        // resetCountdowns.
        announceCoordinates();
        plugin.logInfo("Bounty started for " + target.getName() + " by " + creator.getName() + ".");
        return true;
    }

    /**
     * On load, a saved bounty with no time left is removed from storage without calling end, so no
     * expiry messages, titles or sounds are sent. Unlike start, a restored bounty gets no
     * immediate announcement.
     */
    public void restore() {
        Optional<Bounty> saved = storage.load();
        if (saved.isEmpty()) {
            return;
        }
        Bounty bounty = saved.get();
        if (bounty.remainingMillis(System.currentTimeMillis()) <= 0L) {
            storage.clear();
            return;
        }
        this.activeBounty = bounty;
        resetCountdowns();
        bossBarManager.show(placeholders(target()));
        startHeartbeat();
        plugin.logInfo("Restored bounty for " + bounty.targetName() + ".");
    }

    /**
     * Re-reads the interval settings after a config reload. The immediate tick also applies any
     * change such as a shorter duration check, and it may end the bounty; either way the tick
     * saves or clears the stored copy itself.
     */
    public void afterReload() {
        if (activeBounty != null) {
            resetCountdowns();
            tick();
        }
    }

    /**
     * Ends with no killer, so the %killer% placeholder gets the configured environmental name.
     */
    public void remove() {
        end(BountyEndReason.REMOVED, null);
    }

    /**
     * Does nothing when no bounty is running or bounty.end-on-death is false.
     */
    public void handleTargetDeath(Player killer) {
        if (activeBounty == null || !configManager.config().getBoolean("bounty.end-on-death", true)) {
            return;
        }
        // A death with no killer counts as expiry unless reward-environmental-deaths is true; in
        // that case it is a claim with a null killer, and the reward commands receive the
        // environmental killer name.
        if (killer == null && !configManager.config().getBoolean("bounty.reward-environmental-deaths", false)) {
            end(BountyEndReason.EXPIRED, null);
            return;
        }
        end(BountyEndReason.CLAIMED, killer);
    }

    public void handleQuit(Player player) {
        if (activeBounty == null) {
            compassManager.reset(player);
            return;
        }
        // Players other than the target only get their compass pointed back at spawn.
        if (!activeBounty.targetId().equals(player.getUniqueId())) {
            compassManager.reset(player);
            return;
        }

        if (configManager.config().getBoolean("bounty.end-on-logout", false)) {
            end(BountyEndReason.LOGOUT, null);
            return;
        }

        // The remaining time at the moment of quitting goes into the pause, so 10 minutes left
        // stays 10 minutes while the target is away; tick skips the expiry check for a paused
        // bounty.
        this.activeBounty = activeBounty.pause(activeBounty.remainingMillis(System.currentTimeMillis()));
        storage.save(activeBounty);
        // The target has just left, so no player is passed to fill the placeholders.
        messageManager.broadcastLines("broadcasts.paused", placeholders(null));
    }

    public void handleJoin(Player player) {
        if (activeBounty == null) {
            return;
        }
        // The timer resumes only when the returning player is the target and the bounty is paused.
        if (activeBounty.targetId().equals(player.getUniqueId()) && activeBounty.paused()) {
            this.activeBounty = activeBounty.resume(System.currentTimeMillis());
            storage.save(activeBounty);
            messageManager.broadcastLines("broadcasts.resumed", placeholders(player));
        }
        // Every joining player, the target included, is added to the boss bar and gets a compass
        // pointing at the target when the target is online.
        bossBarManager.showTo(player);
        Player target = target();
        if (target != null) {
            compassManager.update(player, target.getLocation());
        }
        if (configManager.config().getBoolean("bounty.send-info-on-join", true)) {
            sendInfo(player);
        }
    }

    /**
     * Sets up the same displays as handleJoin, without resuming or sending info; with no bounty it
     * only resets the compass.
     */
    public void refreshPlayerTracking(Player player) {
        if (activeBounty == null) {
            compassManager.reset(player);
            return;
        }
        bossBarManager.showTo(player);
        Player target = target();
        if (target != null) {
            compassManager.update(player, target.getLocation());
        }
    }

    public void sendInfo(Player player) {
        if (activeBounty == null) {
            messageManager.send(player, "commands.no-bounty");
            return;
        }
        // Each line of info.lines is rendered for the viewing player, with the placeholders built
        // again for each line.
        List<String> lines = configManager.messages().getStringList("info.lines");
        for (String line : lines) {
            player.sendMessage(messageManager.render(line, player, placeholders(target())));
        }
    }

    public boolean hasActiveBounty() {
        return activeBounty != null;
    }

    public Bounty activeBounty() {
        return activeBounty;
    }

    /**
     * The heartbeat is cancelled first so no tick runs after the final save. Storage is kept
     * rather than cleared, so restore can pick the bounty up again.
     */
    public void shutdown() {
        cancelHeartbeat();
        if (activeBounty != null) {
            storage.save(activeBounty);
        }
        clearDisplays();
    }

    private void startHeartbeat() {
        cancelHeartbeat();
        // Runs tick on the main server thread every 20 ticks (about one second), first after a
        // 20-tick delay; cancelling first stops two timers from both lowering the countdowns.
        this.heartbeatTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    private void cancelHeartbeat() {
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }

    private void tick() {
        if (activeBounty == null) {
            cancelHeartbeat();
            return;
        }

        Player target = target();
        // A paused bounty never expires here, however long the target stays offline.
        if (!activeBounty.paused() && activeBounty.remainingMillis(System.currentTimeMillis()) <= 0L) {
            end(BountyEndReason.EXPIRED, null);
            return;
        }

        Map<String, String> placeholders = placeholders(target);
        // Progress is remaining over total time; 15 minutes left of 60 gives 0.25. A zero duration
        // gives 0 instead of dividing by zero.
        float progress = activeBounty.durationMillis() <= 0L ? 0.0F : (float) activeBounty.remainingMillis(System.currentTimeMillis()) / activeBounty.durationMillis();
        bossBarManager.update(placeholders, progress);
        updateCompasses(target);

        // Both countdowns drop by one per run, so an interval of 300 means a broadcast every 300
        // heartbeat runs, about five minutes.
        announcementCountdownSeconds--;
        actionBarCountdownSeconds--;

        if (announcementCountdownSeconds <= 0L) {
            announceCoordinates();
            announcementCountdownSeconds = configManager.durationSeconds("announcements.interval", 300L);
        }

        if (actionBarCountdownSeconds <= 0L) {
            sendActionBar(placeholders);
            actionBarCountdownSeconds = configManager.durationSeconds("action-bar.interval", 30L);
        }

        // The bounty is saved again on every run, including runs while it is paused.
        storage.save(activeBounty);
    }

    private void announceCoordinates() {
        if (activeBounty == null) {
            return;
        }
        Map<String, String> placeholders = placeholders(target());
        messageManager.broadcastLines("broadcasts.announcement", placeholders);
        messageManager.playSound("sounds.announcement");
        discordWebhookHook.send("discord.announcement", placeholders);
    }

    private void sendActionBar(Map<String, String> placeholders) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendActionBar(messageManager.component("action-bar.message", player, placeholders));
        }
    }

    /**
     * When the target is offline, compasses keep their last target.
     */
    private void updateCompasses(Player target) {
        if (target == null) {
            return;
        }
        Location targetLocation = target.getLocation();
        for (Player player : Bukkit.getOnlinePlayers()) {
            compassManager.update(player, targetLocation);
        }
    }

    private void end(BountyEndReason reason, Player killer) {
        if (activeBounty == null) {
            return;
        }

        // The bounty and its placeholders are captured before the field is cleared, because
        // target() and placeholders() return nothing once it is null.
        Bounty ended = activeBounty;
        Player target = target();
        Map<String, String> placeholders = placeholders(target);
        // With no killer, the name comes from rewards.environmental-killer-name, or "Environment"
        // when that is unset.
        String killerName = killer != null ? killer.getName() : configManager.config().getString("rewards.environmental-killer-name", "Environment");
        placeholders.put("killer", killerName);

        // State is cleared before any message or reward command runs, so a further call to end
        // returns at its first check.
        this.activeBounty = null;
        cancelHeartbeat();
        clearDisplays();
        storage.clear();

        // Only CLAIMED runs the reward commands; REMOVED sends just a broadcast, and LOGOUT reuses
        // the expiry sound.
        switch (reason) {
            case CLAIMED -> {
                messageManager.broadcastLines("broadcasts.claimed", placeholders);
                messageManager.showTitle("titles.claimed", placeholders);
                messageManager.playSound("sounds.claimed");
                discordWebhookHook.send("discord.claimed", placeholders);
                executeRewards(killerName, ended.targetName());
            }
            case EXPIRED -> {
                messageManager.broadcastLines("broadcasts.expired", placeholders);
                messageManager.showTitle("titles.expired", placeholders);
                messageManager.playSound("sounds.expired");
                discordWebhookHook.send("discord.expired", placeholders);
            }
            case REMOVED -> messageManager.broadcastLines("broadcasts.removed", placeholders);
            case LOGOUT -> {
                messageManager.broadcastLines("broadcasts.logout-ended", placeholders);
                messageManager.playSound("sounds.expired");
            }
            default -> {
            }
        }

        plugin.logInfo("Bounty ended for " + ended.targetName() + " with reason " + reason.name() + ".");
    }

    /**
     * Each configured command has %killer% and %target% replaced and then runs as the console;
     * "give %killer% diamond 5" with killer Steve becomes "give Steve diamond 5". Nothing runs
     * when rewards.enabled is false.
     */
    private void executeRewards(String killerName, String targetName) {
        if (!configManager.config().getBoolean("rewards.enabled", true)) {
            return;
        }
        for (String command : configManager.config().getStringList("rewards.commands")) {
            String prepared = command
                    .replace("%killer%", killerName)
                    .replace("%target%", targetName);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), prepared);
        }
    }

    /**
     * Compasses are reset only for players who are online now.
     */
    private void clearDisplays() {
        bossBarManager.hide();
        for (Player player : Bukkit.getOnlinePlayers()) {
            compassManager.reset(player);
        }
    }

    /**
     * Null both when no bounty is running and when the target is offline.
     */
    private Player target() {
        return activeBounty == null ? null : Bukkit.getPlayer(activeBounty.targetId());
    }

    /**
     * Returns an empty map with no bounty; otherwise the bounty's fields plus the remaining time
     * formatted by TimeUtil.
     */
    private Map<String, String> placeholders(Player target) {
        if (activeBounty == null) {
            return Map.of();
        }
        String remaining = TimeUtil.formatMillis(activeBounty.remainingMillis(System.currentTimeMillis()));
        return PlaceholderUtil.forBounty(activeBounty, target, remaining);
    }

    /**
     * Both intervals are read in seconds, with defaults of 300 and 30.
     */
    private void resetCountdowns() {
        this.announcementCountdownSeconds = configManager.durationSeconds("announcements.interval", 300L);
        this.actionBarCountdownSeconds = configManager.durationSeconds("action-bar.interval", 30L);
    }
}
