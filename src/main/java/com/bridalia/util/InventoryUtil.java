/*
 * Checks and fills player storage for item deliveries. canFit simulates placing a quantity slot by
 * slot without touching the inventory: empty slots take a full stack, and partial stacks of the
 * same material take their free space only when they carry no display name, lore or enchantments.
 * giveItems adds a prototype in stack-sized chunks and returns how many could not be placed.
 */
package com.bridalia.util;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class InventoryUtil {

    private InventoryUtil() {}

    public static boolean canFit(Inventory inventory, Material material, int quantity) {
        // A zero or negative quantity reports false rather than trivially fitting.
        if (quantity <= 0) return false;
        int remaining = quantity;
        int maxStack = material.getMaxStackSize();
        for (ItemStack content : inventory.getStorageContents()) {
            if (remaining <= 0) return true;
            if (content == null || content.getType().isAir()) {
                remaining -= Math.min(maxStack, remaining);
            } else if (content.getType() == material && content.getAmount() < maxStack && isPlain(content)) {
                // Example with a max stack of 64 and a quantity of 100: a plain stack of 40
                // absorbs 24, then an empty slot absorbs 64, leaving 12.
                remaining -= Math.min(maxStack - content.getAmount(), remaining);
            }
        }
        return remaining <= 0;
    }

    private static boolean isPlain(ItemStack stack) {
        try {
            return !stack.hasItemMeta()
                || stack.getItemMeta() == null
                || (!stack.getItemMeta().hasDisplayName()
                    && !stack.getItemMeta().hasLore()
                    && stack.getItemMeta().getEnchants().isEmpty());
        } catch (Exception ignored) {
            // Any failure while reading meta treats the stack as customised, so it is not counted
            // as room.
            return false;
        }
    }

    public static int giveItems(Inventory inventory, ItemStack prototype, int quantity) {
        int remaining = quantity;
        int maxStack = prototype.getType().getMaxStackSize();
        while (remaining > 0) {
            int give = Math.min(remaining, maxStack);
            ItemStack stack = prototype.clone();
            stack.setAmount(give);
            // addItem returns the amounts it could not place, keyed by argument index.
            Map<Integer, ItemStack> result = new HashMap<>(inventory.addItem(stack));
            remaining -= give;
            if (!result.isEmpty()) {
                for (ItemStack leftover : result.values()) {
                    remaining += leftover.getAmount();
                }
                // Stops after the first chunk that only partly fits; the leftover amounts have
                // been added back into remaining.
                break;
            }
        }
        // Zero means everything was delivered; a non-positive quantity is returned unchanged.
        return remaining;
    }
}
