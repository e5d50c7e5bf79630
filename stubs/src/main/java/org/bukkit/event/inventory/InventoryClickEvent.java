// Stand-in for the Paper API: a click on a raw slot of the open view (menu slots first, then the player's own).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private final HumanEntity who;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, HumanEntity who) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
        this.who = who;
    }

    public Inventory getInventory() { return view.getTopInventory(); }
    public InventoryView getView() { return view; }
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }
    /**
     * The clicker is whatever the constructor was given in this stub, while Paper takes it from
     * the view's player.
     */
    public HumanEntity getWhoClicked() { return who; }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
