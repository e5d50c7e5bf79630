/*
 * Builds single-item stacks for inventory menus: named buttons that can carry lore, and filler
 * items with a blank name. Names and lore are parsed as MiniMessage markup, and plain-text
 * fallbacks are used when parsing throws. Every item flag is added to each item. A null material
 * falls back to a gray stained glass pane.
 */
package com.bridalia.util;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemBuilder {
    private ItemBuilder() {}

    /**
     * One MiniMessage instance is shared by every name and lore parse in this class.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    public static ItemStack button(Material material, String miniMessageName) {
        // Passes an empty lore list, so the lore branch below is skipped and the item gets no
        // lore.
        return button(material, miniMessageName, List.of());
    }

    public static ItemStack button(Material material, String miniMessageName, List<String> loreRaw) {
        Material mat = material == null ? Material.GRAY_STAINED_GLASS_PANE : material;
        ItemStack stack = new ItemStack(mat, 1);
        ItemMeta meta = stack.getItemMeta();
        // If the material yields no meta, the bare stack is returned with no name or flags.
        if (meta == null) return stack;
        try {
            // A null name becomes a single space, which gives a blank-looking title instead of the
            // material's default name.
            meta.displayName(MINI.deserialize(miniMessageName == null ? " " : miniMessageName));
        } catch (Exception ignored) {
            meta.displayName(Component.text(" "));
        }
        if (loreRaw != null && !loreRaw.isEmpty()) {
            List<Component> lore = new ArrayList<>();
            for (String line : loreRaw) {
                try {
                    lore.add(MINI.deserialize(line));
                } catch (Exception ignored) {
                    // The fallback strips anything between angle brackets, so "<red>Buy" shows as
                    // plain "Buy".
                    lore.add(Component.text(line.replaceAll("<[^>]*>", "")));
                }
            }
            meta.lore(lore);
        }
        try {
            // All ItemFlag constants are added at once, and an exception here is ignored so the
            // item is still returned.
            meta.addItemFlags(ItemFlag.values());
        } catch (Exception ignored) {
        }
        stack.setItemMeta(meta);
        return stack;
    }

    public static ItemStack filler(Material material) {
        // Makes the same kind of item as button, but always with a blank name and no lore.
        ItemStack stack = new ItemStack(material == null ? Material.GRAY_STAINED_GLASS_PANE : material, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(" "));
            try {
                meta.addItemFlags(ItemFlag.values());
            } catch (Exception ignored) {
            }
            stack.setItemMeta(meta);
        }
        return stack;
    }
}
