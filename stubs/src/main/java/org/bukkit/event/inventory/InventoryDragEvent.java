// Stand-in for the Paper API: items dragged across slots. The stand-in's console has no drag, so none is fired.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Unlike Paper's, there is no isCancelled here.
 */
public final class InventoryDragEvent extends Event {
    private final InventoryView view;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view) { this.view = view; }

    public Inventory getInventory() { return view.getTopInventory(); }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
