// Stand-in for the Paper API: what a player looks at, a menu on top of their own inventory.
package org.bukkit.inventory;

public final class InventoryView {
    private final Inventory top;
    private final Inventory bottom;

    public InventoryView(Inventory top, Inventory bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public Inventory getTopInventory() { return top; }

    /** The inventory that a raw slot falls in: the top's slots come first; null outside the view. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }
}
