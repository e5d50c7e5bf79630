/*
 * Handles /shop. With no arguments it opens the main menu for a player holding emporium.shop. Any
 * argument needs emporium.admin and is dispatched by its lower-cased first word to a reload or to
 * a catalogue edit on ShopManager. Every check is a helper that throws Refusal with a message key
 * and placeholders; onCommand catches it and sends that one message. Parsing runs before each
 * ShopManager call, so a refused argument changes nothing. onCommand always returns true, so
 * Bukkit never adds the plugin.yml usage line.
 */
package com.bridalia.commands;

import com.bridalia.config.ConfigManager;
import com.bridalia.config.MessageManager;
import com.bridalia.economy.EconomyServiceImpl;
import com.bridalia.gui.GuiManager;
import com.bridalia.shops.ShopItem;
import com.bridalia.shops.ShopManager;
import com.bridalia.util.NumberUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /shop}: opens the shop's main menu. Its subcommands, for
 * {@code emporium.admin}, reload the plug-in and edit the catalogue.
 */
public final class ShopCommand implements CommandExecutor {
    private static final String USAGE = "/shop [reload|editor|createcategory|removecategory|additem|removeitem|setprice|setslot]";

    private final ConfigManager config;
    private final MessageManager messages;
    private final EconomyServiceImpl economy;
    private final ShopManager shops;
    private final GuiManager gui;

    /** A wrong argument, answered with its message; nothing has changed. */
    private static final class Refusal extends RuntimeException {
        private final String key;
        private final Map<String, String> placeholders;

        Refusal(String key, String... placeholders) {
            // Suppression and the stack trace are switched off; a Refusal is only caught in
            // onCommand and turned into a message, so a trace would go unused.
            super(key, null, false, false);
            this.key = key;
            // With no pairs, as in Refusal("players-only"), this is an empty map.
            this.placeholders = MessageManager.placeholders(placeholders);
        }
    }

    public ShopCommand(ConfigManager config, MessageManager messages, EconomyServiceImpl economy,
                       ShopManager shops, GuiManager gui) {
        this.config = config;
        this.messages = messages;
        this.economy = economy;
        this.shops = shops;
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission depends only on whether there are arguments, so even /shop with an
        // unknown word needs emporium.admin, and a player without it gets no-permission rather
        // than the usage text.
        if (!sender.hasPermission(args.length == 0 ? "emporium.shop" : "emporium.admin")) {
            messages.send(sender, "no-permission");
            return true;
        }
        try {
            // Only the subcommand word is lower-cased; later arguments keep their case unless a
            // branch lowers them, as addItem does.
            String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            switch (sub) {
                // player() refuses the console with players-only, so the menu and the editor open
                // only for players.
                case "" -> gui.openMainMenu(player(sender));
                case "editor" -> gui.openEditorOverview(player(sender));
                case "reload" -> reload(sender);
                case "createcategory" -> {
                    need(args, 5, "/shop createcategory <id> <icon> <slot> <display name...>");
                    // Every word from the fifth on forms the display name: /shop createcategory
                    // ores STONE 10 Rare Ores gives the name "Rare Ores" and slot 10.
                    String name = String.join(" ", Arrays.copyOfRange(args, 4, args.length));
                    // The slot must be 0 or more; a false result from createCategory is reported
                    // as the id being taken.
                    if (!shops.createCategory(args[1], material(args[2]), number(args[3], 0), name)) {
                        throw new Refusal("shop-id-taken", "id", args[1]);
                    }
                    messages.send(sender, "shop-category-created", MessageManager.placeholders("id", args[1]));
                }
                case "removecategory" -> {
                    need(args, 2, "/shop removecategory <id>");
                    if (!shops.removeCategory(args[1])) throw new Refusal("shop-unknown-category", "id", args[1]);
                    messages.send(sender, "shop-category-removed", MessageManager.placeholders("id", args[1]));
                }
                case "additem" -> addItem(sender, args);
                case "removeitem" -> {
                    need(args, 2, "/shop removeitem <id>");
                    if (!shops.removeItem(args[1])) throw new Refusal("shop-unknown-item", "id", args[1]);
                    messages.send(sender, "shop-item-removed", MessageManager.placeholders("id", args[1]));
                }
                case "setprice" -> {
                    need(args, 4, "/shop setprice <id> <buy-price|none> <sell-price|none>");
                    // Both prices are parsed before anything changes, so a bad sell price refuses
                    // the command before updatePrices runs.
                    BigDecimal buy = price(args[2]);
                    BigDecimal sell = price(args[3]);
                    priced(buy, sell);
                    if (!shops.updatePrices(args[1], buy, sell)) throw new Refusal("shop-unknown-item", "id", args[1]);
                    messages.send(sender, "shop-price-set",
                            MessageManager.placeholders("id", args[1], "buy", args[2], "sell", args[3]));
                }
                case "setslot" -> {
                    need(args, 3, "/shop setslot <id> <slot>");
                    if (!shops.updateSlot(args[1], number(args[2], 0))) throw new Refusal("shop-unknown-item", "id", args[1]);
                    messages.send(sender, "shop-slot-set", MessageManager.placeholders("id", args[1], "slot", args[2]));
                }
                default -> throw new Refusal("shop-usage", "usage", USAGE);
            }
        } catch (Refusal refusal) {
            messages.send(sender, refusal.key, refusal.placeholders);
        }
        return true;
    }

    private void reload(CommandSender sender) {
        // config.reload runs first because every later step here reads its new values: the economy
        // limits, closeOnReload and, through the manager, the catalogue.
        config.reload();
        messages.reload();
        economy.updateConfig(config.startingBalance(), config.maxBalance(), config.minimumTransfer(),
                config.currencyDecimals());
        if (config.closeOnReload()) gui.closeAllShopInventories();
        shops.load();
        messages.send(sender, "shop-reloaded", MessageManager.placeholders(
                "categories", String.valueOf(shops.categories().size()),
                "items", String.valueOf(shops.items().size())));
    }

    /** A new item takes ShopManager.load's defaults for what the command does not give. */
    private void addItem(CommandSender sender, String[] args) {
        need(args, 7, "/shop additem <id> <category> <material> <amount> <buy-price|none> <sell-price|none>");
        // The category and item ids are lower-cased before lookup and storage, while the refusal
        // echoes args[2] as typed.
        String category = args[2].toLowerCase(Locale.ROOT);
        if (shops.category(category).isEmpty()) throw new Refusal("shop-unknown-category", "id", args[2]);
        Material material = material(args[3]);
        // The amount must be at least 1, so 0 or a negative count is refused with shop-bad-number.
        int amount = number(args[4], 1);
        BigDecimal buy = price(args[5]);
        BigDecimal sell = price(args[6]);
        priced(buy, sell);
        // Beyond the id, category, material, amount and prices, the arguments are fixed values.
        // The next-to-last is the number of items already in the category, so with 3 items there
        // it is 3.
        ShopItem item = new ShopItem(args[1].toLowerCase(Locale.ROOT), category, material, amount, buy, sell,
                null, List.of(), Map.of(), Set.of(), null, false, null, 1024,
                shops.itemsInCategory(category).size(), false);
        // The id clash is found only here, after all parsing and the category check have passed.
        if (!shops.addItem(item)) throw new Refusal("shop-id-taken", "id", args[1]);
        messages.send(sender, "shop-item-added", MessageManager.placeholders("id", item.id(), "category", category));
    }

    private static Player player(CommandSender sender) {
        if (sender instanceof Player player) return player;
        throw new Refusal("players-only");
    }

    private static void need(String[] args, int count, String usage) {
        if (args.length < count) throw new Refusal("shop-usage", "usage", usage);
    }

    private static Material material(String raw) {
        Material material = Material.matchMaterial(raw);
        if (material == null || !material.isItem()) throw new Refusal("shop-unknown-material", "material", raw);
        return material;
    }

    /**
     * Non-numbers and values below min are both refused with shop-bad-number: number("0", 1),
     * number("-1", 0) and number("abc", 0) all fail.
     */
    private static int number(String raw, int min) {
        try {
            int value = Integer.parseInt(raw);
            if (value >= min) return value;
        } catch (NumberFormatException ignored) {
            // refused below
        }
        throw new Refusal("shop-bad-number", "value", raw);
    }

    /** A price, or null for {@code none}: that side is disabled. */
    private BigDecimal price(String raw) {
        // "none", in any case, disables that side. Any other text goes to parseMoney with the
        // configured decimals and maximum balance, and an empty result is refused with
        // shop-bad-price.
        if (raw.equalsIgnoreCase("none")) return null;
        return NumberUtil.parseMoney(raw, config.currencyDecimals(), config.maxBalance())
                .orElseThrow(() -> new Refusal("shop-bad-price", "value", raw));
    }

    private static void priced(BigDecimal buy, BigDecimal sell) {
        // One side may be none but not both, so every item added or repriced here keeps at least
        // one price.
        if (buy == null && sell == null) throw new Refusal("shop-no-price");
    }
}
