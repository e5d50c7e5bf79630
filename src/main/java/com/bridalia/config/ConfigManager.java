/*
 * Reads the plugin's Bukkit YAML configuration and turns each setting into a typed value, filling
 * in defaults and forcing numbers into fixed ranges. Money amounts come back as BigDecimal rounded
 * to the configured currency decimals. Inventory sizes are rounded to whole rows of nine. Sound
 * names are resolved against the Bukkit Sound enum. Every getter reads the current configuration
 * object on each call, so reload() takes effect without rebuilding the manager.
 */
package com.bridalia.config;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {
    private final JavaPlugin plugin;
    /**
     * Replaced by reload(), so getters must never hold on to an old instance.
     */
    private FileConfiguration config;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Writes the bundled config.yml to the data folder only when no file exists there yet, so
        // the getConfig() call after it has a file to load.
        plugin.saveDefaultConfig();
        this.config = plugin.getConfig();
    }

    public void reload() {
        plugin.reloadConfig();
        // reloadConfig() gives the plugin a new FileConfiguration, so the field has to be fetched
        // again or the getters would keep reading the old values.
        this.config = plugin.getConfig();
    }

    private double getDouble(String path, double def) {
        return config.getDouble(path, def);
    }

    public BigDecimal startingBalance() {
        // Rounded to currencyDecimals() with HALF_UP: with the defaults, 100.0 becomes 100.00.
        return BigDecimal.valueOf(getDouble("economy.starting-balance", 100.0)).setScale(currencyDecimals(), RoundingMode.HALF_UP);
    }

    public BigDecimal maxBalance() {
        return BigDecimal.valueOf(getDouble("economy.maximum-balance", 1_000_000_000_000.0)).setScale(currencyDecimals(), RoundingMode.HALF_UP);
    }

    public BigDecimal minimumTransfer() {
        // With decimals set to 0, the default 0.01 rounds HALF_UP to 0, so the minimum transfer
        // becomes zero.
        return BigDecimal.valueOf(getDouble("economy.minimum-transfer", 0.01)).setScale(currencyDecimals(), RoundingMode.HALF_UP);
    }

    public String currencySymbol() { return config.getString("currency.symbol", "$"); }
    public String currencyName() { return config.getString("currency.name", "Dollar"); }
    public String currencyNamePlural() { return config.getString("currency.name-plural", "Dollars"); }
    /**
     * Clamped to 0..8: a configured 12 gives 8 and -1 gives 0. Every BigDecimal money getter here
     * depends on this value for its scale.
     */
    public int currencyDecimals() { return Math.max(0, Math.min(8, config.getInt("currency.decimals", 2))); }
    public String thousandsSeparator() { return config.getString("currency.thousands-separator", ","); }
    public String decimalSeparator() { return config.getString("currency.decimal-separator", "."); }
    public String currencyFormat() { return config.getString("currency.format", "{symbol}{amount}"); }

    public String databaseFile() { return config.getString("database.file", "data/database.db"); }
    /**
     * Never below one minute, so 0 or a negative value becomes 1.
     */
    public int autosaveMinutes() { return Math.max(1, config.getInt("database.autosave-minutes", 5)); }

    public int baltopPerPage() { return Math.max(1, Math.min(25, config.getInt("leaderboard.per-page", 10))); }
    /**
     * Zero is allowed here, unlike the per-page values, which are held to 1..25.
     */
    public long baltopCacheSeconds() { return Math.max(0, config.getLong("leaderboard.cache-seconds", 60)); }
    public int historyPerPage() { return Math.max(1, Math.min(25, config.getInt("history.per-page", 8))); }

    // Shops
    public String mainTitle() { return config.getString("shops.main-title", "<dark_gray>Shop"); }
    public String categoryTitle() { return config.getString("shops.category-title", "<dark_gray>Shop: <white>{category}"); }
    public String quantityTitleBuy() { return config.getString("shops.quantity-title-buy", "<dark_gray>Buy <white>{item}"); }
    public String quantityTitleSell() { return config.getString("shops.quantity-title-sell", "<dark_gray>Sell <white>{item}"); }
    public String searchTitle() { return config.getString("shops.search-title", "<dark_gray>Search: <white>{query}"); }
    public String searchNoResults() { return config.getString("shops.search-no-results", "<gray>No items match your search."); }
    public boolean showAffordability() { return config.getBoolean("shops.show-affordability", true); }
    /**
     * Held between 10 and 600 seconds: 5 gives 10 and 1000 gives 600.
     */
    public int chatInputTimeoutSeconds() {
        return Math.max(10, Math.min(600, config.getInt("shops.chat-input-timeout-seconds", 60)));
    }

    /**
     * All three inventory sizes go through normalizeSize, so each is a multiple of 9 between 9 and
     * 54.
     */
    public int mainSize() { return normalizeSize(config.getInt("shops.main-size", 27)); }
    public int categorySize() { return normalizeSize(config.getInt("shops.category-size", 54)); }
    public int quantitySize() { return normalizeSize(config.getInt("shops.quantity-size", 27)); }

    /**
     * Held to 1..100000; clickCooldownMs below only stops negatives.
     */
    public int maxQuantity() { return Math.max(1, Math.min(100000, config.getInt("shops.max-quantity", 1024))); }
    public long clickCooldownMs() { return Math.max(0, config.getLong("shops.click-cooldown-ms", 150)); }
    public boolean closeOnReload() { return config.getBoolean("shops.close-on-reload", true); }

    public String fillerMaterial() { return config.getString("shops.filler.material", "GRAY_STAINED_GLASS_PANE"); }
    public String innerMaterial() {
        // Falls back to the old single filler key, with AIR as the default instead of the glass
        // pane that fillerMaterial() uses.
        String legacy = config.getString("shops.filler.material", "AIR");
        return config.getString("shops.filler.inner-material", legacy);
    }
    public String borderMaterial() { return config.getString("shops.filler.border-material", "BLACK_STAINED_GLASS_PANE"); }

    /**
     * Treats null, blank, and "air", "none" or "empty" in any case and with surrounding spaces as
     * no filler item. It is static so it can check material names from any getter.
     */
    public static boolean isAirFill(String materialName) {
        if (materialName == null) return true;
        String n = materialName.trim().toUpperCase(Locale.ROOT);
        return n.isEmpty() || n.equals("AIR") || n.equals("NONE") || n.equals("EMPTY");
    }
    public String fillerName() { return config.getString("shops.filler.display-name", " "); }
    public String closeMaterial() { return config.getString("shops.close-button.material", "BARRIER"); }
    /**
     * Slot numbers are returned as configured, with no check against the inventory size.
     */
    public int closeSlot() { return config.getInt("shops.close-button.slot", 26); }
    public String closeName() { return config.getString("shops.close-button.display-name", "<red>Close"); }
    public String backMaterial() { return config.getString("shops.back-button.material", "ARROW"); }
    public int backSlot() { return config.getInt("shops.back-button.slot", 49); }
    public String backName() { return config.getString("shops.back-button.display-name", "<yellow>Back"); }

    public String brandMaterial() { return config.getString("shops.brand.material", "NETHER_STAR"); }
    public String brandName() { return config.getString("shops.brand.display-name", "<gold><bold>Emporium"); }
    public String searchButtonMaterial() { return config.getString("shops.search-button.material", "COMPASS"); }
    public String searchButtonName() { return config.getString("shops.search-button.display-name", "<yellow>Search Shop"); }
    public String balanceChipMaterial() { return config.getString("shops.balance-chip.material", "GOLD_NUGGET"); }
    public String balanceChipName() { return config.getString("shops.balance-chip.display-name", "<gold>Balance"); }
    public String pageIndicatorMaterial() { return config.getString("shops.page-indicator.material", "PAPER"); }
    public String pageIndicatorName() { return config.getString("shops.page-indicator.display-name", "<gray>Page {page}/{pages}"); }

    /**
     * Reads sounds.<key>, upper-cases it and resolves it as a Sound constant. A name with no
     * matching constant gives the fallback instead of an exception.
     */
    public Sound sound(String key, Sound fallback) {
        String raw = config.getString("sounds." + key, fallback.name());
        try {
            return Sound.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    public float soundVolume() {
        // Read as a double and narrowed to float. There is no range check, so any value in the
        // file passes through.
        return (float) config.getDouble("sounds.volume", 1.0);
    }

    public float soundPitch() {
        return (float) config.getDouble("sounds.pitch", 1.0);
    }

    public boolean vaultEnabled() { return config.getBoolean("integrations.vault", true); }
    public boolean placeholderEnabled() { return config.getBoolean("integrations.placeholderapi", true); }

    /**
     * Values under 9 become 9 and values over 54 become 54. Anything in between is rounded up to
     * the next multiple of 9.
     */
    private int normalizeSize(int size) {
        if (size < 9) return 9;
        if (size > 54) return 54;
        // Integer division rounds up to a full row: 10 gives (18/9)*9 = 18, and 27 stays 27.
        int normalized = ((size + 8) / 9) * 9;
        return Math.max(9, Math.min(54, normalized));
    }
}
