/*
 * Ties each player's economy data to their session, asking EconomyService to load it, keyed by
 * UUID and name, when they join and to save it when they leave.
 */
package com.bridalia.listeners;

import com.bridalia.economy.EconomyService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerJoinQuitListener implements Listener {
    private final EconomyService economy;

    public PlayerJoinQuitListener(EconomyService economy) {
        this.economy = economy;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The current name is passed along with the UUID, so the economy service gets the latest
        // name at each join.
        economy.loadPlayer(player.getUniqueId(), player.getName());
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Only the UUID is passed, so saving relies on the data loaded at join for that same UUID.
        economy.savePlayer(player.getUniqueId());
    }
}
