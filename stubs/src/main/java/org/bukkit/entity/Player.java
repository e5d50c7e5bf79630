// Stand-in for the Paper API: an online player, acted as from the stand-in's console.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * A plain class here, while in Paper ItemMeta is an interface whose instances come from the item
 * factory.
 */
public final class Player implements HumanEntity, OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView view;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.view = new InventoryView(inventory, inventory);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    public boolean isOnline() { return server.isOnline(this); }
    public boolean isOp() { return server.isOp(name); }

    /** Granted to operators, and to everyone where plugin.yml's default grants it. */
    @Override
    public boolean hasPermission(String permission) {
        return server.getPluginManager().permissionDefault(permission, isOp());
    }

    @Override
    public void sendMessage(Component message) { server.print(name, message); }

    public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return view; }

    public InventoryView openInventory(Inventory top) {
        fireClose();
        view = new InventoryView(top, inventory);
        return view;
    }

    public void closeInventory() {
        fireClose();
        view = new InventoryView(inventory, inventory);
    }

    private void fireClose() {
        if (view.getTopInventory() != inventory) server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    /**
     * Empty in this stub, unlike Paper, which resends the inventory to the client.
     */
    public void updateInventory() {}
    /**
     * This stub always gives a new default Location, where Paper gives the player's current
     * position and world.
     */
    public Location getLocation() { return new Location(); }
    /**
     * Ignores all its arguments here, while Paper plays the sound to this player.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {}
}
