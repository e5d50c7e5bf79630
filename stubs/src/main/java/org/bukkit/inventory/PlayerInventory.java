// Stand-in for the Paper API: a player's own inventory, its 36 storage slots (hotbar first).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public final class PlayerInventory extends Inventory {
    public PlayerInventory() { super(null, 36, Component.text("Inventory")); }
}
