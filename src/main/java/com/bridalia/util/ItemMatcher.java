/*
 * Decides whether an inventory stack counts as a given shop item for selling, then counts or
 * removes matching stacks from a player's storage slots. countOwned and removeOwned both match
 * through matchesForSell, so the stacks that are counted are the same ones that are taken. A stack
 * matches on material, exact enchantment map, custom model data and unbreakable flag. When the
 * item asks for it, a string tag stored under the id key must also match.
 */
package com.bridalia.util;

import com.bridalia.shops.ShopItem;

import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ItemMatcher {

    private ItemMatcher() {}

    public static boolean matchesForSell(ItemStack stack, ShopItem item, NamespacedKey idKey) {
        if (stack == null || stack.getType().isAir() || item == null) return false;
        if (stack.getType() != item.material()) return false;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            // A stack with no meta can match only an item that needs no enchantments, no model
            // data and no tag check.
            return item.enchantments().isEmpty() && item.customModelData() == null && !item.matchPdc();
        }
        Map<Enchantment, Integer> want = item.enchantments();
        Map<Enchantment, Integer> got = meta.getEnchants();
        // Map equality needs the same enchantments at the same levels with nothing extra, so
        // Sharpness 2 fails a want of Sharpness 1.
        if (!got.equals(want)) return false;
        // With no model data on the item, any stack carrying model data is rejected; otherwise the
        // values must be equal.
        if (item.customModelData() == null) {
            if (meta.hasCustomModelData()) return false;
        } else {
            if (!meta.hasCustomModelData() || meta.getCustomModelData() != item.customModelData()) return false;
        }
        if (meta.isUnbreakable() != item.unbreakable()) return false;
        // A stack with no tag reads as null and fails unless the item id is also null; any
        // exception while reading counts as a mismatch.
        if (item.matchPdc() && idKey != null) {
            try {
                String tag = meta.getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
                return Objects.equals(tag, item.id());
            } catch (Exception ignored) {
                return false;
            }
        }
        return true;
    }

    public static int countOwned(Player player, ShopItem item, NamespacedKey idKey) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (matchesForSell(stack, item, idKey)) {
                total += stack.getAmount();
                // A negative running total means int overflow, so the count saturates at
                // Integer.MAX_VALUE.
                if (total < 0) return Integer.MAX_VALUE;
            }
        }
        return total;
    }

    public static int removeOwned(Player player, ShopItem item, NamespacedKey idKey, int quantity) {
        int remaining = quantity;
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getStorageContents();
        // Walks the slots in order and drains matching stacks until the quantity is met. For
        // example, 70 taken from stacks of 64 and 10 empties the first stack and leaves 4 in the
        // second.
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack stack = contents[i];
            if (matchesForSell(stack, item, idKey)) {
                int take = Math.min(remaining, stack.getAmount());
                stack.setAmount(stack.getAmount() - take);
                remaining -= take;
                // Emptied slots are set to null so that no zero-amount stacks are written back.
                if (stack.getAmount() <= 0) contents[i] = null;
            }
        }
        // The edited array is written back to the inventory in one call.
        inventory.setStorageContents(contents);
        // Returns the amount actually removed, which is below quantity when the player held too
        // few.
        return quantity - remaining;
    }
}
