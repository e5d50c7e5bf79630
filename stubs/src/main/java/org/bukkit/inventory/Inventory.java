// Stand-in for the Paper API: slots holding item stacks, such as a menu or a player's own inventory.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public Component title() { return title; }
    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) {
        // The slot keeps the caller's own stack object in this stub, so later changes to that
        // stack show in the slot; Paper stores a copy.
        items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public ItemStack[] getStorageContents() { return items.clone(); }

    public void setStorageContents(ItemStack[] contents) {
        // An array longer than the inventory has its extra entries dropped here, and a shorter one
        // empties the remaining slots; Paper rejects an array longer than the inventory.
        for (int slot = 0; slot < items.length; slot++) setItem(slot, slot < contents.length ? contents[slot] : null);
    }

    /** Tops up similar stacks first, then fills empty slots; returns, by argument index, what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            int remaining = stack.getAmount();
            int max = stack.getType().getMaxStackSize();
            for (boolean topUp : new boolean[]{true, false}) {
                for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                    ItemStack here = items[slot];
                    if (topUp ? here == null || !here.isSimilar(stack) : here != null) continue;
                    int have = here == null ? 0 : here.getAmount();
                    int put = Math.min(max - have, remaining);
                    if (put <= 0) continue;
                    if (here == null) items[slot] = here = stack.clone();
                    here.setAmount(have + put);
                    remaining -= put;
                }
            }
            if (remaining > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(remaining);
                leftovers.put(i, rest);
            }
        }
        return leftovers;
    }
}
