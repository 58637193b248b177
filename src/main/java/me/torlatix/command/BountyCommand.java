/*
 * Handles /bounty. The first argument, lower-cased, picks start, remove, info or reload, and any
 * other word or no word at all sends the usage message. Admin-only branches go through isAdmin,
 * which sends the no-permission message itself, so a caller only has to return. start checks the
 * target name and the duration text before it hands off to BountyManager.start. reload reloads the
 * files first and then calls bountyManager.afterReload.
 */
package me.torlatix.command;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import me.torlatix.config.ConfigManager;
import me.torlatix.manager.BountyManager;
import me.torlatix.manager.MessageManager;
import me.torlatix.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class BountyCommand implements CommandExecutor {
    private static final String ADMIN_PERMISSION = "zackbounty.admin";

    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final BountyManager bountyManager;

    public BountyCommand(ConfigManager configManager, MessageManager messageManager, BountyManager bountyManager) {
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.bountyManager = bountyManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String subcommand = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "start" -> start(sender, args);
            case "remove" -> {
                if (!isAdmin(sender)) {
                    return true;
                }
                if (bountyManager.hasActiveBounty()) {
                    bountyManager.remove();
                } else {
                    messageManager.send(sender, "commands.no-bounty");
                }
            }
            case "info" -> {
                if (sender instanceof Player player) {
                    bountyManager.sendInfo(player);
                } else {
                    messageManager.send(sender, "commands.players-only");
                }
            }
            case "reload" -> {
                if (isAdmin(sender)) {
                    configManager.reload();
                    // afterReload runs only after the new files are loaded, so it sees the new
                    // settings.
                    bountyManager.afterReload();
                    messageManager.send(sender, "commands.reloaded");
                }
            }
            default -> messageManager.send(sender, "commands.usage");
        }
        // Returning true keeps Bukkit from printing the plugin.yml usage line, since every branch
        // sends its own message.
        return true;
    }

    private void start(CommandSender sender, String[] args) {
        if (!isAdmin(sender)) {
            return;
        }
        // args[0] is "start", so a name and at least one duration word make three entries, as in
        // "start Alice 10m".
        if (args.length < 3) {
            messageManager.send(sender, "commands.usage");
            return;
        }
        // Matches an online player's exact name, ignoring case.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            messageManager.send(sender, "commands.player-not-found", Map.of("player", args[1]));
            return;
        }
        // All that follows the name is the duration, so "1h x" is refused rather than read as "1h".
        String input = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        Optional<Duration> duration = TimeUtil.parseDuration(input);
        if (duration.isEmpty()) {
            messageManager.send(sender, "commands.invalid-duration", Map.of("duration", input));
            return;
        }
        bountyManager.start(sender, target, duration.get());
    }

    private boolean isAdmin(CommandSender sender) {
        if (sender.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }
        messageManager.send(sender, "commands.no-permission");
        return false;
    }
}
