// Stand-in for the Paper API: the server is an audience of every player and the console.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.audience.ForwardingAudience;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server extends ForwardingAudience {
    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();
}
