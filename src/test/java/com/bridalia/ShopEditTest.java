/*
 * Tests of the /shop admin subcommands, each run by Root, who joins and is made an operator before
 * the test body runs. Each change is checked in up to three places: the printed menus, shops.yml
 * read back from disk, and the state after a reload. One test builds its own ShopManager to
 * round-trip every display field of an item through the file. Refused commands must leave
 * shops.yml byte for byte unchanged.
 */
package com.bridalia;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.bridalia.shops.ShopItem;
import com.bridalia.shops.ShopManager;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemFlag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.bridalia.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /shop subcommands that reload the plug-in and edit the catalogue, run by an operator. */
class ShopEditTest {
    @TempDir
    File root;

    /**
     * Resolves a path under the plug-in's data folder inside this test's temporary root, so every
     * test starts from freshly written default files.
     */
    private File file(String name) {
        return new File(root, "plugins/Emporium/" + name);
    }

    private YamlConfiguration shopsFile() {
        // Reloads from disk on every call, so each assertion sees what the plug-in saved, not a
        // cached copy.
        return YamlConfiguration.loadConfiguration(file("shops.yml"));
    }

    /**
     * The caller owns the returned server and closes it through try-with-resources. Operator
     * rights are needed because a plain player is refused these subcommands, as Alice is later in
     * this class.
     */
    private static TestServer withOperator(File root) throws Exception {
        TestServer server = new TestServer(root);
        server.run("join Root", "op Root");
        return server;
    }

    @Test
    void aCreatedCategoryAndAddedItemAreInTheMenusAndTheFileAndSurviveAReload() throws Exception {
        try (TestServer server = withOperator(root)) {
            // The arguments are the id, the icon material, the slot and then the display name; the
            // <gray> tag does not appear in the printed menu title.
            assertHas(server.run("cmd Root shop createcategory tools IRON_PICKAXE 4 <gray>Tools and more"),
                    "Category tools created.");
            // The sell price "none" shows as "Sell: Not available" in the listing below.
            assertHas(server.run("cmd Root shop additem pick tools iron_pickaxe 1 25 none"), "Item pick added to tools.");
            String[] browse = {"cmd Root shop", "click Root 15", "view Root"};
            assertHas(server.run(browse), "== Shop: Tools and more ==", "0: iron pickaxe x1 | Buy: $25.00 | Sell: Not available");
            // The material was typed in lower case but is saved upper case, both for the item and
            // for the category icon.
            assertEquals("IRON_PICKAXE", shopsFile().getString("items.pick.material", null));
            assertEquals("IRON_PICKAXE", shopsFile().getString("categories.tools.icon", null));

            // A console reload rereads the files, so the same listing afterwards shows that the
            // new category and item were saved.
            server.run("console shop reload");
            assertHas(server.run(browse), "0: iron pickaxe x1 | Buy: $25.00");

            // The item sets a non-default value in every display field, so a field that addItem or
            // load drops would make the comparison below fail.
            ShopItem charm = new ShopItem("charm", "tools", Material.BOW, 1, BigDecimal.ONE, null, "<gold>Charm",
                    List.of("<gray>Lucky"), Map.of(ShopItem.resolveEnchantment("power"), 2),
                    Set.of(ItemFlag.HIDE_ENCHANTS), 7, true, "emporium.shop.charm", 3, 1, true);
            // A second manager over the same plug-in. load reads shops.yml, addItem writes charm
            // into it, and the second load reads it back from the file.
            ShopManager shops = new ShopManager(server.plugin());
            shops.load();
            assertTrue(shops.addItem(charm));
            shops.load();
            Function<ShopItem, List<Object>> looks = item -> List.of(item.displayNameRaw(), item.loreRaw(),
                    item.enchantments(), item.flags(), item.customModelData(), item.unbreakable(), item.permission(),
                    item.maxPurchase(), item.matchPdc());
            // Lists compare element by element, so the loaded lore, enchantment map and flag set
            // must equal these by content.
            assertEquals(looks.apply(charm), looks.apply(shops.item("charm").orElseThrow()));
        }
    }

    @Test
    void setPriceChangesWhatABuyCosts() throws Exception {
        try (TestServer server = withOperator(root)) {
            assertHas(server.run("cmd Root shop setprice stone 3 none"), "Prices of stone set: buy 3, sell none.");
            // Slot 11 opens Blocks, 0 opens stone and 24 confirms. One stone at the new price of 3
            // takes Root from 100 to 97.00.
            assertHas(server.run("cmd Root shop", "click Root 11", "click Root 0", "click Root 24"),
                    "Bought 1x STONE for $3.00.");
            assertEquals(new BigDecimal("97.00"), server.balance("Root"));
            // The price is saved as a number, which getDouble reads as 3.0.
            assertEquals(3.0, shopsFile().getDouble("items.stone.buy-price", 0));
        }
    }

    @Test
    void removedItemsAndCategoriesLeaveTheMenusAndTheFile() throws Exception {
        try (TestServer server = withOperator(root)) {
            assertHas(server.run("cmd Root shop removeitem stone"), "Item stone removed.");
            assertFalse(server.run("cmd Root shop", "click Root 11", "view Root").contains("stone"));
            // Removing food also drops its items from the file, bread among them.
            assertHas(server.run("cmd Root shop removecategory food"), "Category food and its items removed.");
            assertFalse(server.run("cmd Root shop", "view Root").contains("Food"));
            YamlConfiguration shops = shopsFile();
            assertNull(shops.get("items.stone"));
            assertNull(shops.get("categories.food"));
            assertNull(shops.get("items.bread"));
        }
    }

    @Test
    void setSlotMovesTheItem() throws Exception {
        try (TestServer server = withOperator(root)) {
            assertHas(server.run("cmd Root shop setslot stone 5"), "Item stone moved to slot 5.");
            // After the move, stone is listed third, after oak log and glass, and the file holds
            // slot 5.
            assertHas(server.run("cmd Root shop", "click Root 11", "view Root"), "0: oak log", "1: glass", "2: stone");
            assertEquals(5, shopsFile().getInt("items.stone.slot"));
        }
    }

    @Test
    void theEditorOpensTheOverview() throws Exception {
        try (TestServer server = withOperator(root)) {
            // The editor row for Blocks counts its 3 items.
            assertHas(server.run("cmd Root shop editor", "view Root"), "== Shop Editor ==", "0: Blocks x1 | id: blocks | items: 3");
        }
    }

    @Test
    void reloadPicksUpEditedFilesAndStaleMenusSaySo() throws Exception {
        try (TestServer server = withOperator(root)) {
            server.run("join Alice", "cmd Alice shop");
            // With the default config, a reload closes Alice's open menu and tells everyone the
            // new counts.
            assertHas(server.run("console shop reload", "view Alice"),
                    "[console] The shop was reloaded: 4 categories, 10 items.", "[Alice] no menu open");

            YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
            // The config is edited on disk while the server runs; nothing changes until the next
            // reload reads it.
            config.set("shops.close-on-reload", false);
            config.set("currency.symbol", "€");
            config.save(file("config.yml"));
            YamlConfiguration shops = shopsFile();
            shops.set("items.stone.buy-price", 7);
            shops.save(file("shops.yml"));

            // Alice opens the shop before the reload, so her menu is stale when she clicks it.
            server.run("cmd Alice shop", "console shop reload");
            // With close-on-reload off, the menu stays open until it is used; the click then
            // reports the reload and closes it.
            assertHas(server.run("click Alice 11", "view Alice"), "[Alice] The shop was reloaded: 4 categories, 10 items.",
                    "no menu open");
            // A freshly opened menu shows both edits: the € symbol and the buy price of 7.
            assertHas(server.run("cmd Alice shop", "click Alice 11", "view Alice"), "0: stone x1 | Buy: €7.00");
        }
    }

    @Test
    void wrongArgumentsAndMissingPermissionChangeNothing() throws Exception {
        try (TestServer server = withOperator(root)) {
            server.run("join Alice");
            // The file is snapshotted before any refused command, so it can be compared byte for
            // byte at the end.
            String before = Files.readString(file("shops.yml").toPath());
            assertHas(server.run("cmd Alice shop removeitem stone"), "[Alice] You don't have permission to do that.");
            assertHas(server.run("cmd Root shop additem pick gear STICKS 1 5 none"), "There is no material STICKS.");
            assertHas(server.run("cmd Root shop additem pick gear BOW 1 5x none"), "5x is not a price");
            assertHas(server.run("cmd Root shop setprice stone -2 1"), "-2 is not a price");
            // Setting both prices to none is refused, because an item must keep a buy price.
            assertHas(server.run("cmd Root shop setprice stone none none"), "An item needs a buy price");
            assertHas(server.run("cmd Root shop setslot ghost 1"), "There is no item ghost.");
            assertHas(server.run("cmd Root shop removecategory ghost"), "There is no category ghost.");
            // A missing slot argument prints the usage line instead of changing anything.
            assertHas(server.run("cmd Root shop setslot stone"), "Usage: /shop setslot <id> <slot>");
            assertEquals(before, Files.readString(file("shops.yml").toPath()));
            // Stone still costs its default $1.00, so nothing changed in memory either.
            assertHas(server.run("cmd Root shop", "click Root 11", "view Root"), "0: stone x1 | Buy: $1.00");
        }
    }
}
