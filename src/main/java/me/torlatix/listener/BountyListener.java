/*
 * Relays player events to BountyManager. The listener keeps no state of its own and decides only
 * whether a death concerns the current target.
 */
package me.torlatix.listener;

import me.torlatix.manager.BountyManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class BountyListener implements Listener {
    private final BountyManager bountyManager;

    public BountyListener(BountyManager bountyManager) {
        this.bountyManager = bountyManager;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // Only the target's death counts; the killer is null when no player killed it.
        Player player = event.getEntity();
        // hasActiveBounty comes first, so activeBounty() is read only while a bounty runs, and the
        // match is by UUID rather than by name.
        if (bountyManager.hasActiveBounty() && bountyManager.activeBounty().targetId().equals(player.getUniqueId())) {
            bountyManager.handleTargetDeath(player.getKiller());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Every quit and join is passed on, not only the target's, and BountyManager decides what
        // each one means.
        bountyManager.handleQuit(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        bountyManager.handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        bountyManager.refreshPlayerTracking(event.getPlayer());
    }
}
