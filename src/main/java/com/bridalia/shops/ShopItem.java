/*
 * Holds one immutable shop entry read from configuration and turns it into Adventure components
 * and Bukkit item stacks. The constructor clamps amount and maxPurchase and copies lore,
 * enchantments and flags into unmodifiable collections. The with methods build a whole new
 * instance instead of changing this one. displayName and lore parse MiniMessage text and fall back
 * to plain text when parsing fails. toItemStack combines these with enchantments, flags, model
 * data and an id tag in the item's persistent data, while the static parse helpers turn config
 * string lists into the enchantment map and flag set the constructor takes, logging and skipping
 * bad entries.
 */
package com.bridalia.shops;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class ShopItem {
    private final String id;
    private final String categoryId;
    private final Material material;
    private final int amount;
    private final BigDecimal buyPrice;
    private final BigDecimal sellPrice;
    private final String displayNameRaw;
    private final List<String> loreRaw;
    private final Map<Enchantment, Integer> enchantments;
    private final Set<ItemFlag> flags;
    private final Integer customModelData;
    private final boolean unbreakable;
    private final String permission;
    private final int maxPurchase;
    private final int slot;
    private final boolean matchPdc;

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    public ShopItem(String id, String categoryId, Material material, int amount,
                    BigDecimal buyPrice, BigDecimal sellPrice,
                    String displayNameRaw, List<String> loreRaw,
                    Map<Enchantment, Integer> enchantments, Set<ItemFlag> flags,
                    Integer customModelData, boolean unbreakable,
                    String permission, int maxPurchase, int slot, boolean matchPdc) {
        this.id = id;
        this.categoryId = categoryId;
        this.material = material;
        // Amount is clamped to 1..64 here, so 0 becomes 1 and 100 becomes 64; toItemStack clamps
        // it again to the material's own max stack size.
        this.amount = Math.max(1, Math.min(64, amount));
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        this.displayNameRaw = displayNameRaw;
        // Null collections become empty ones, and the copyOf calls make unmodifiable copies that
        // throw NullPointerException on null elements, keys or values.
        this.loreRaw = loreRaw == null ? List.of() : List.copyOf(loreRaw);
        this.enchantments = enchantments == null ? Map.of() : Map.copyOf(enchantments);
        this.flags = flags == null ? Set.of() : Set.copyOf(flags);
        this.customModelData = customModelData;
        this.unbreakable = unbreakable;
        this.permission = permission;
        // maxPurchase is only raised to at least 1 here; the upper bound of 100000 is applied by
        // ShopManager.load, not by this constructor.
        this.maxPurchase = Math.max(1, maxPurchase);
        this.slot = slot;
        this.matchPdc = matchPdc;
    }

    public String id() { return id; }
    public String categoryId() { return categoryId; }
    public Material material() { return material; }
    public int amount() { return amount; }
    public BigDecimal buyPrice() { return buyPrice; }
    public BigDecimal sellPrice() { return sellPrice; }
    /**
     * A price counts as active only when it is non-null and strictly above zero, so a parsed price
     * of 0 still disables that side of the trade.
     */
    public boolean buyable() { return buyPrice != null && buyPrice.compareTo(BigDecimal.ZERO) > 0; }
    public boolean sellable() { return sellPrice != null && sellPrice.compareTo(BigDecimal.ZERO) > 0; }
    public String permission() { return permission; }
    public int maxPurchase() { return maxPurchase; }
    public int slot() { return slot; }
    public boolean matchPdc() { return matchPdc; }
    public Map<Enchantment, Integer> enchantments() { return enchantments; }
    public Set<ItemFlag> flags() { return flags; }
    public Integer customModelData() { return customModelData; }
    public boolean unbreakable() { return unbreakable; }
    public String displayNameRaw() { return displayNameRaw; }
    public List<String> loreRaw() { return loreRaw; }

    public Component displayName() {
        // The fallback turns an enum name such as DIAMOND_SWORD into "diamond sword", which is
        // then wrapped in a white tag.
        String fallback = material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        String raw = displayNameRaw != null && !displayNameRaw.isEmpty()
            ? displayNameRaw
            : "<white>" + fallback;
        try {
            return MINI.deserialize(raw);
        } catch (Exception ex) {
            return Component.text(material.name());
        }
    }

    public String displayNamePlain() {
        String raw = displayNameRaw != null && !displayNameRaw.isEmpty()
            ? displayNameRaw : material.name();
        // Removes anything between angle brackets with a regex, so "<gold>Sword</gold>" becomes
        // "Sword"; unlike displayName, the fallback here is the uppercase enum name.
        return raw.replaceAll("<[^>]*>", "");
    }

    public List<Component> lore() {
        List<Component> out = new ArrayList<>();
        for (String line : loreRaw) {
            // Each line is parsed on its own, so a bad line falls back to tag-stripped plain text
            // without affecting the other lines.
            try { out.add(MINI.deserialize(line)); }
            catch (Exception ex) { out.add(Component.text(line.replaceAll("<[^>]*>", ""))); }
        }
        return out;
    }

    public ItemStack toItemStack(Plugin plugin, NamespacedKey key, int quantity) {
        // Quantities below 1 are treated as 1.
        int qty = Math.max(1, quantity);
        ItemStack stack = new ItemStack(material, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(displayName());
            List<Component> lore = new ArrayList<>(lore());
            // An empty lore list is passed as null so the stack carries no lore.
            meta.lore(lore.isEmpty() ? null : lore);
            for (Map.Entry<Enchantment, Integer> e : enchantments.entrySet()) {
                // The true argument ignores the enchantment's normal level limit, so levels up to
                // 255 from parseEnchantments are applied as written.
                meta.addEnchant(e.getKey(), e.getValue(), true);
            }
            for (ItemFlag flag : flags) meta.addItemFlags(flag);
            if (customModelData != null) meta.setCustomModelData(customModelData);
            meta.setUnbreakable(unbreakable);
            try {
                // Stores the item id as a string under the caller's key; any exception here is
                // swallowed and the stack is still built without the tag.
                meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, id);
            } catch (Exception ignored) { }
            // getItemMeta returns a copy, so all meta edits must come before this call to take
            // effect.
            stack.setItemMeta(meta);
        }
        // Clamp the configured amount to the stack size, then apply the requested quantity if it fits.
        stack.setAmount(Math.max(1, Math.min(material.getMaxStackSize(), amount)));
        // With amount 16 on a 64-stack material, quantity 32 gives 32, while quantity 100 exceeds
        // 64 and leaves 16; for a material with max stack 1 the amount is always 1.
        if (qty != stack.getAmount() && qty <= material.getMaxStackSize()) {
            stack.setAmount(qty);
        }
        return stack;
    }

    public ItemStack toDisplayStack(Plugin plugin, NamespacedKey key) {
        // Uses the configured amount, which toItemStack clamps to the material's stack size.
        return toItemStack(plugin, key, amount);
    }

    public ShopItem withPrices(BigDecimal newBuy, BigDecimal newSell) {
        // Goes through the constructor again, so the same clamping and copying apply and every
        // other field carries over unchanged.
        return new ShopItem(id, categoryId, material, amount, newBuy, newSell,
            displayNameRaw, loreRaw, enchantments, flags, customModelData, unbreakable,
            permission, maxPurchase, slot, matchPdc);
    }

    public ShopItem withSlot(int newSlot) {
        return new ShopItem(id, categoryId, material, amount, buyPrice, sellPrice,
            displayNameRaw, loreRaw, enchantments, flags, customModelData, unbreakable,
            permission, maxPurchase, newSlot, matchPdc);
    }

    /** Helper for parsing enchantment config strings like "efficiency:5" or "mending". */
    public static Map<Enchantment, Integer> parseEnchantments(List<String> raw, Logger logger, String itemId) {
        Map<Enchantment, Integer> out = new HashMap<>();
        if (raw == null) return out;
        for (String entry : raw) {
            if (entry == null || entry.isBlank()) continue;
            // Splits only on the first colon, so "sharpness:5" gives name sharpness and level 5,
            // while a bare "mending" keeps level 1.
            String[] parts = entry.split(":", 2);
            String name = parts[0].trim();
            int level = 1;
            if (parts.length == 2) {
                try { level = Integer.parseInt(parts[1].trim()); }
                catch (NumberFormatException ex) {
                    logger.warning("Invalid enchantment level '" + entry + "' for item '" + itemId + "'.");
                    // A non-numeric level skips the whole entry rather than defaulting to 1.
                    continue;
                }
            }
            Enchantment ench = resolveEnchantment(name);
            if (ench == null) {
                logger.warning("Unknown enchantment '" + name + "' for item '" + itemId + "'.");
                continue;
            }
            // Levels are clamped to 1..255, so 0 becomes 1 and 1000 becomes 255; a repeated
            // enchantment overwrites the earlier entry.
            out.put(ench, Math.max(1, Math.min(255, level)));
        }
        return out;
    }

    public static Enchantment resolveEnchantment(String name) {
        if (name == null) return null;
        // The name is normalised into a minecraft: key, so "Fire Aspect" becomes fire_aspect.
        String lower = name.trim().toLowerCase(Locale.ROOT).replace(" ", "_");
        Enchantment byKey = null;
        try {
            byKey = Enchantment.getByKey(NamespacedKey.minecraft(lower));
        } catch (Exception ignored) { }
        if (byKey != null) return byKey;
        try {
            // Falls back to lookup by uppercase name, using the trimmed original text without
            // replacing spaces.
            return Enchantment.getByName(name.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return null;
        }
    }

    public static Set<ItemFlag> parseFlags(List<String> raw, Logger logger, String itemId) {
        if (raw == null) return Set.of();
        // An EnumSet drops duplicate flags; the result is returned as an unmodifiable view.
        EnumSet<ItemFlag> out = EnumSet.noneOf(ItemFlag.class);
        for (String s : raw) {
            if (s == null || s.isBlank()) continue;
            // Unknown flag names are logged and skipped while the valid ones are kept.
            try { out.add(ItemFlag.valueOf(s.trim().toUpperCase(Locale.ROOT))); }
            catch (IllegalArgumentException ex) {
                logger.warning("Unknown item flag '" + s + "' for item '" + itemId + "'.");
            }
        }
        return Collections.unmodifiableSet(out);
    }
}
