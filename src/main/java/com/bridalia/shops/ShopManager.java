/*
 * Keeps the shop's categories and items in memory, keyed by lowercase id in insertion order, and
 * writes admin changes back to shops.yml. load builds fresh maps from the YAML file, validating
 * each category and then each item, and swaps them in only after parsing ends. Items that name a
 * category not defined in the file are dropped. Each mutation method edits the in-memory maps,
 * then re-reads the file, sets or deletes only the affected keys and saves it. Every load and
 * every mutation that returns true increments configVersion, a counter that changes whenever the
 * catalog does.
 */
package com.bridalia.shops;

import com.bridalia.util.ShopSearch;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads, holds, and persists the shop catalog defined in {@code shops.yml}.
 * <p>
 * Categories, items, and prices can be added/removed/edited at runtime with
 * persistence to {@code shops.yml}.
 */
public final class ShopManager {

    private final JavaPlugin plugin;
    private final Logger logger;
    /**
     * LinkedHashMap keeps YAML key order, which also decides the default slot of entries that have
     * no explicit slot.
     */
    private final Map<String, ShopCategory> categories = new LinkedHashMap<>();
    private final Map<String, ShopItem> items = new LinkedHashMap<>();
    /**
     * Incremented on every load and every successful mutation; AtomicLong lets configVersion() be
     * read without the lock that the synchronized mutators hold.
     */
    private final AtomicLong configVersion = new AtomicLong(0L);

    public ShopManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    public long configVersion() { return configVersion.get(); }

    /**
     * These are read-only views over the live maps, so they reflect later loads and mutations.
     */
    public Map<String, ShopCategory> categories() { return Collections.unmodifiableMap(categories); }
    public Map<String, ShopItem> items() { return Collections.unmodifiableMap(items); }

    public Optional<ShopCategory> category(String id) {
        // The id is lowercased to match how keys are stored; a null id throws
        // NullPointerException.
        return Optional.ofNullable(categories.get(id.toLowerCase(Locale.ROOT)));
    }

    public Optional<ShopItem> item(String id) {
        return Optional.ofNullable(items.get(id.toLowerCase(Locale.ROOT)));
    }

    public List<ShopItem> itemsInCategory(String categoryId) {
        List<ShopItem> out = new ArrayList<>();
        for (ShopItem item : items.values()) {
            // Category matching ignores case, and the result is sorted by slot; List.sort is
            // stable, so items with equal slots keep map order.
            if (item.categoryId().equalsIgnoreCase(categoryId)) out.add(item);
        }
        out.sort((a, b) -> Integer.compare(a.slot(), b.slot()));
        return out;
    }

    /** Search across item id, material, and display name. */
    public List<ShopItem> search(String query) {
        List<ShopItem> out = new ArrayList<>();
        for (ShopItem item : items.values()) {
            // Matching is delegated to ShopSearch with the id, the enum material name and the
            // tag-stripped display name.
            if (ShopSearch.matches(item.id(), item.material().name(), item.displayNamePlain(), query)) {
                out.add(item);
            }
        }
        // Results are grouped by category id in case-insensitive alphabetical order, then ordered
        // by slot within each category.
        out.sort((a, b) -> {
            int c = a.categoryId().compareToIgnoreCase(b.categoryId());
            return c != 0 ? c : Integer.compare(a.slot(), b.slot());
        });
        return out;
    }

    public int load() {
        File file = new File(plugin.getDataFolder(), "shops.yml");
        // Copies the bundled default file on first run without overwriting an existing one.
        if (!file.exists()) plugin.saveResource("shops.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

        // Parses into new maps so the live catalog stays as it was until parsing completes.
        Map<String, ShopCategory> newCategories = new LinkedHashMap<>();
        Map<String, ShopItem> newItems = new LinkedHashMap<>();

        ConfigurationSection catSection = yaml.getConfigurationSection("categories");
        if (catSection != null) {
            for (String key : catSection.getKeys(false)) {
                String id = key.toLowerCase(Locale.ROOT);
                ConfigurationSection c = catSection.getConfigurationSection(key);
                if (c == null) continue;
                String displayName = c.getString("display-name", "<white>" + key);
                String description = c.getString("description", "");
                String iconRaw = c.getString("icon", "CHEST");
                // A missing, unknown or non-item icon falls back to CHEST with a warning.
                Material icon = Material.matchMaterial(iconRaw.toUpperCase(Locale.ROOT));
                if (icon == null || !icon.isItem()) {
                    logger.warning("Invalid category icon '" + iconRaw + "' for category '" + key + "'. Using CHEST.");
                    icon = Material.CHEST;
                }
                // Without an explicit slot, a category takes its position in parse order, so the
                // third category gets slot 2.
                int slot = c.getInt("slot", newCategories.size());
                newCategories.put(id, new ShopCategory(id, displayName, description, icon, slot));
            }
        }

        ConfigurationSection itemSection = yaml.getConfigurationSection("items");
        if (itemSection != null) {
            for (String key : itemSection.getKeys(false)) {
                String id = key.toLowerCase(Locale.ROOT);
                ConfigurationSection c = itemSection.getConfigurationSection(key);
                if (c == null) continue;
                // Items default to category misc and are skipped if that category was not defined
                // above, which is why categories are parsed first.
                String categoryId = c.getString("category", "misc").toLowerCase(Locale.ROOT);
                if (!newCategories.containsKey(categoryId)) {
                    logger.warning("Item '" + key + "' references unknown category '" + categoryId + "'. Skipping.");
                    continue;
                }
                String matRaw = c.getString("material", "STONE");
                Material material = Material.matchMaterial(matRaw.toUpperCase(Locale.ROOT));
                if (material == null || !material.isItem()) {
                    logger.warning("Invalid material '" + matRaw + "' for item '" + key + "'. Skipping.");
                    continue;
                }
                // Amount is only floored at 1 here; the ShopItem constructor caps it at 64.
                int amount = Math.max(1, c.getInt("amount", 1));
                BigDecimal buy = parsePrice(c.get("buy-price"), "buy-price", key);
                BigDecimal sell = parsePrice(c.get("sell-price"), "sell-price", key);
                if (buy != null && buy.compareTo(BigDecimal.ZERO) < 0) buy = null;
                if (sell != null && sell.compareTo(BigDecimal.ZERO) < 0) sell = null;
                // An item must keep at least one non-null price; a price of 0 survives parsing, so
                // an item with both prices at 0 loads even though buyable and sellable report
                // false.
                if (buy == null && sell == null) {
                    logger.warning("Item '" + key + "' has neither buy nor sell price. Skipping.");
                    continue;
                }
                String displayName = c.getString("display-name", null);
                List<String> lore = c.getStringList("lore");
                List<String> enchRaw = c.getStringList("enchantments");
                List<String> flagRaw = c.getStringList("item-flags");
                Map<Enchantment, Integer> enchants = ShopItem.parseEnchantments(enchRaw, logger, key);
                Set<ItemFlag> flags = ShopItem.parseFlags(flagRaw, logger, key);
                // custom-model-data is set only when the key is present, so a missing key stays
                // null rather than 0.
                Integer cmd = c.contains("custom-model-data") ? c.getInt("custom-model-data") : null;
                boolean unbreakable = c.getBoolean("unbreakable", false);
                String permission = c.getString("permission", null);
                // A blank permission is treated as no permission.
                if (permission != null && permission.isBlank()) permission = null;
                int maxPurchase = c.getInt("max-purchase", 1024);
                // max-purchase defaults to 1024 and is clamped to 1..100000.
                maxPurchase = Math.max(1, Math.min(100000, maxPurchase));
                // The default slot is the item's index among all items loaded so far, across every
                // category, not its index within its own category.
                int slot = c.getInt("slot", newItems.size());
                boolean matchPdc = c.getBoolean("match-pdc", false);

                newItems.put(id, new ShopItem(id, categoryId, material, amount, buy, sell,
                    displayName, lore, enchants, flags, cmd, unbreakable,
                    permission, maxPurchase, slot, matchPdc));
            }
        }

        // The existing map objects are refilled in place, so the views returned by categories()
        // and items() keep working after a reload.
        categories.clear();
        categories.putAll(newCategories);
        items.clear();
        items.putAll(newItems);
        long version = configVersion.incrementAndGet();
        logger.info("Loaded " + categories.size() + " shop categories.");
        logger.info("Loaded " + items.size() + " shop items (config v" + version + ").");
        return items.size();
    }

    private BigDecimal parsePrice(Object raw, String field, String itemId) {
        if (raw == null) return null;
        String trimmed = String.valueOf(raw).trim();
        // Values are turned into strings first; -1, disabled and none (any case) disable the
        // price, and a YAML -1.0 reaches BigDecimal and returns null because it is negative.
        if (trimmed.equals("-1")
            || trimmed.equalsIgnoreCase("disabled")
            || trimmed.equalsIgnoreCase("none")) return null;
        try {
            // BigDecimal keeps the digits as written, so "12.50" keeps scale 2.
            BigDecimal value = new BigDecimal(trimmed);
            if (value.compareTo(BigDecimal.ZERO) < 0) return null;
            return value;
        } catch (NumberFormatException ex) {
            // Unparseable text is logged and treated as a disabled price.
            logger.warning("Invalid " + field + " '" + trimmed + "' for item '" + itemId + "'. Treated as disabled.");
            return null;
        }
    }

    // ---- Mutation methods (persist to shops.yml) ----------------------------

    public synchronized boolean createCategory(String id, Material icon, int slot, String displayName) {
        // Delegates with an empty description.
        return createCategory(id, icon, slot, displayName, "");
    }

    public synchronized boolean createCategory(String id, Material icon, int slot, String displayName, String description) {
        String key = id.toLowerCase(Locale.ROOT);
        // An existing id, compared in lowercase, is refused without touching the file.
        if (categories.containsKey(key)) return false;
        ShopCategory cat = new ShopCategory(key, displayName, description, icon, slot);
        // The map is updated before the file is written; a failed save is only logged and the
        // method still returns true.
        categories.put(key, cat);
        File file = new File(plugin.getDataFolder(), "shops.yml");
        // Re-reads the file from disk and sets only this category's keys, so everything else in
        // the file is kept.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        String base = "categories." + key + ".";
        yaml.set(base + "display-name", displayName);
        yaml.set(base + "description", description);
        yaml.set(base + "icon", icon.name());
        yaml.set(base + "slot", slot);
        try { yaml.save(file); } catch (IOException e) {
            logger.warning("Could not save shops.yml: " + e.getMessage());
        }
        configVersion.incrementAndGet();
        return true;
    }

    public synchronized boolean removeCategory(String id) {
        String key = id.toLowerCase(Locale.ROOT);
        // Removing a category also removes every item that belongs to it, both from memory and
        // from the file.
        if (categories.remove(key) == null) return false;
        // Remove items first
        List<String> toRemove = new ArrayList<>();
        // Ids are collected first because removing entries from items while iterating its values
        // would throw ConcurrentModificationException.
        for (ShopItem item : items.values()) {
            if (item.categoryId().equalsIgnoreCase(key)) toRemove.add(item.id());
        }
        for (String itemId : toRemove) {
            items.remove(itemId.toLowerCase(Locale.ROOT));
        }
        File file = new File(plugin.getDataFolder(), "shops.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Setting a path to null deletes that section from the YAML.
        yaml.set("categories." + key, null);
        for (String itemId : toRemove) {
            yaml.set("items." + itemId.toLowerCase(Locale.ROOT), null);
        }
        try { yaml.save(file); } catch (IOException e) {
            logger.warning("Could not save shops.yml: " + e.getMessage());
        }
        configVersion.incrementAndGet();
        return true;
    }

    public synchronized boolean addItem(ShopItem item) {
        String key = item.id().toLowerCase(Locale.ROOT);
        if (items.containsKey(key)) return false;
        // Duplicate ids are refused, and the item's category must already exist.
        if (!categories.containsKey(item.categoryId().toLowerCase(Locale.ROOT))) return false;
        items.put(key, item);
        File file = new File(plugin.getDataFolder(), "shops.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        String base = "items." + key + ".";
        yaml.set(base + "category", item.categoryId());
        yaml.set(base + "material", item.material().name());
        yaml.set(base + "amount", item.amount());
        // A missing price is written as -1, which parsePrice reads back as disabled; prices are
        // saved as doubles, so 12.50 is written as 12.5 and loses its scale.
        yaml.set(base + "buy-price", item.buyPrice() == null ? -1 : item.buyPrice().doubleValue());
        yaml.set(base + "sell-price", item.sellPrice() == null ? -1 : item.sellPrice().doubleValue());
        yaml.set(base + "slot", item.slot());
        yaml.set(base + "display-name", item.displayNameRaw());
        yaml.set(base + "lore", item.loreRaw());
        yaml.set(base + "enchantments", item.enchantments().entrySet().stream()
                .map(e -> e.getKey().getKey().getKey() + ":" + e.getValue()).toList());
        // Flags are saved by enum name, which parseFlags reads back.
        yaml.set(base + "item-flags", item.flags().stream().map(ItemFlag::name).toList());
        // A null model data or permission removes that key, so it loads back as absent.
        yaml.set(base + "custom-model-data", item.customModelData());
        yaml.set(base + "unbreakable", item.unbreakable());
        yaml.set(base + "permission", item.permission());
        yaml.set(base + "max-purchase", item.maxPurchase());
        yaml.set(base + "match-pdc", item.matchPdc());
        try { yaml.save(file); } catch (IOException e) {
            logger.warning("Could not save shops.yml: " + e.getMessage());
        }
        configVersion.incrementAndGet();
        return true;
    }

    public synchronized boolean removeItem(String id) {
        // The stored key is lowercase, so ids of any case remove the same entry.
        if (items.remove(id.toLowerCase(Locale.ROOT)) == null) return false;
        File file = new File(plugin.getDataFolder(), "shops.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set("items." + id.toLowerCase(Locale.ROOT), null);
        try { yaml.save(file); } catch (IOException e) {
            logger.warning("Could not save shops.yml: " + e.getMessage());
        }
        configVersion.incrementAndGet();
        return true;
    }

    public synchronized boolean updatePrices(String id, BigDecimal buy, BigDecimal sell) {
        ShopItem current = items.get(id.toLowerCase(Locale.ROOT));
        if (current == null) return false;
        // Negative prices become null, meaning disabled, and withPrices keeps every other field of
        // the item.
        if (buy != null && buy.compareTo(BigDecimal.ZERO) < 0) buy = null;
        if (sell != null && sell.compareTo(BigDecimal.ZERO) < 0) sell = null;
        items.put(current.id().toLowerCase(Locale.ROOT), current.withPrices(buy, sell));
        File file = new File(plugin.getDataFolder(), "shops.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        String base = "items." + current.id().toLowerCase(Locale.ROOT) + ".";
        // Only the two price keys are rewritten, with -1 marking a disabled price.
        yaml.set(base + "buy-price", buy == null ? -1 : buy.doubleValue());
        yaml.set(base + "sell-price", sell == null ? -1 : sell.doubleValue());
        try { yaml.save(file); } catch (IOException e) {
            logger.warning("Could not save shops.yml: " + e.getMessage());
        }
        configVersion.incrementAndGet();
        return true;
    }

    public synchronized boolean updateSlot(String id, int slot) {
        ShopItem current = items.get(id.toLowerCase(Locale.ROOT));
        if (current == null) return false;
        // The new slot is not checked against other items; itemsInCategory orders equal slots by
        // map order.
        items.put(current.id().toLowerCase(Locale.ROOT), current.withSlot(slot));
        File file = new File(plugin.getDataFolder(), "shops.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Only the slot key of this item is rewritten in the file.
        yaml.set("items." + current.id().toLowerCase(Locale.ROOT) + ".slot", slot);
        try { yaml.save(file); } catch (IOException e) {
            logger.warning("Could not save shops.yml: " + e.getMessage());
        }
        configVersion.incrementAndGet();
        return true;
    }
}
