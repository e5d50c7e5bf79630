/*
 * End-to-end tests of what a player does in the shop: getting and keeping a balance, browsing,
 * choosing amounts, buying and selling by click, typing amounts and searches in chat, resolving
 * placeholders, and being refused. Each test starts a fresh server in a temporary folder with the
 * default catalogue, where Alice joins with $100.00. Slot numbers follow the default layout: 11
 * opens Blocks, 12 Gear and 13 the category with bread, and 24 and 25 are confirm and cancel in
 * the quantity menu.
 */
package com.bridalia;

import java.io.File;
import java.math.BigDecimal;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.bridalia.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The shop's jobs, as a player does them on the stand-in server. */
class ShopTest {
    @TempDir
    File root;

    private static BigDecimal money(String value) { return new BigDecimal(value); }

    /**
     * Two servers run in turn on the same root. The second one sees 60.00, so the withdrawal
     * reached storage before or while the first one stopped.
     */
    @Test
    void aJoiningPlayerGetsTheStartingBalanceAndKeepsItsChanges() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.run("join Alice");
            assertEquals(money("100.00"), server.balance("Alice"));
            // The economy is called directly, without any command or menu.
            server.plugin().economy().withdraw(server.player("Alice").getUniqueId(), money("40"));
        }
        try (TestServer server = new TestServer(root)) {
            server.run("join Alice");
            assertEquals(money("60.00"), server.balance("Alice"));
        }
    }

    @Test
    void aDatabaseThatCannotOpenDisablesThePlugin() throws Exception {
        // A directory made at the database file's path keeps the database from opening; the
        // plug-in ends up disabled, and /shop is unknown.
        File data = new File(root, "plugins/Emporium/data");
        assertTrue(new File(data, "database.db").mkdirs());
        try (TestServer server = new TestServer(root)) {
            assertFalse(server.plugin().isEnabled());
            assertHas(server.run("join Alice", "cmd Alice shop"), "[Alice] Unknown command.");
        }
    }

    @Test
    void theShopCommandOpensTheCategoriesAndACategoryItsItems() throws Exception {
        try (TestServer server = new TestServer(root)) {
            assertHas(server.run("join Alice", "cmd Alice shop", "view Alice"),
                    "== Shop ==", "11: Blocks", "14: Gear", "Your balance: $100.00");
            assertHas(server.run("click Alice 11", "view Alice"),
                    "== Shop: Blocks ==", "2: glass x16 | Buy: $1.50 | Sell: $0.50 | Pack: 16x");
        }
    }

    @Test
    void theQuantityMenuSetsTheAmountAndConfirmBuys() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.run("join Alice", "cmd Alice shop", "click Alice 11");
            assertHas(server.run("click Alice 0", "view Alice"), "== Buy STONE ==", "Amount: 1 ");
            // Each pair is a slot to click and the amount it must leave. Every amount depends on
            // the one before, so the order matters. The run ends at 8.
            String[][] steps = {{"21", "17"}, {"20", "18"}, {"19", "17"}, {"18", "1"}, {"14", "64"}, {"12", "16"},
                    {"11", "8"}};
            for (String[] step : steps) {
                assertHas(server.run("click Alice " + step[0], "view Alice"), "Amount: " + step[1] + " ");
            }
            // Stone costs $1.00, so 8 cost $8.00 and 100 − 8 leaves 92.00.
            assertHas(server.run("click Alice 24"), "Bought 8x STONE for $8.00");
            assertEquals(money("92.00"), server.balance("Alice"));
            assertEquals(8, server.count("Alice", Material.STONE));

            // Slot 25 returns to the category without charging, so the balance stays at 92.00.
            assertHas(server.run("cmd Alice shop", "click Alice 11", "click Alice 0", "click Alice 25", "view Alice"),
                    "== Shop: Blocks ==");
            assertEquals(money("92.00"), server.balance("Alice"));
        }
    }

    @Test
    void rightClickAndConfirmSells() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.run("join Alice", "give Alice OAK_LOG 10", "cmd Alice shop", "click Alice 11");
            // A right click on oak log opens the sell side, and confirming sells one log for
            // $2.00, taking the balance to 102.00 and leaving 9 logs.
            assertHas(server.run("click Alice 1 right", "click Alice 24"), "Sold 1x OAK_LOG for $2.00");
            assertEquals(money("102.00"), server.balance("Alice"));
            assertEquals(9, server.count("Alice", Material.OAK_LOG));
        }
    }

    @Test
    void shiftClickBuysAndSellsSixtyFourAtOnce() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.run("join Alice", "cmd Alice shop", "click Alice 11");
            // The shift clicks skip the quantity menu. 64 stone at $1.00 cost $64, and selling
            // them at $0.50 pays $32, so 100 − 64 + 32 = 68.00.
            assertHas(server.run("click Alice 0 shift_left"), "Bought 64x STONE for $64.00");
            assertEquals(64, server.count("Alice", Material.STONE));
            assertHas(server.run("click Alice 0 shift_right"), "Sold 64x STONE for $32.00");
            assertEquals(0, server.count("Alice", Material.STONE));
            assertEquals(money("68.00"), server.balance("Alice"));
        }
    }

    @Test
    void aCustomAmountTypedInChatReopensTheQuantityMenu() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.run("join Alice", "cmd Alice shop", "click Alice 11", "click Alice 0");
            // Slot 22 of the quantity menu asks for a typed amount.
            assertHas(server.run("click Alice 22"), "Type an amount from 1 to 1024");
            // Non-numeric input closes the menu with a hint. Since "<Alice>" is never printed, the
            // chat line was consumed and not broadcast.
            String invalid = server.run("chat Alice lots", "view Alice");
            assertHas(invalid, "Type a whole number from 1 to 1024", "no menu open");
            assertFalse(invalid.contains("<Alice>"), invalid);
            // A valid number reopens the quantity menu set to that amount.
            assertHas(server.run("chat Alice 5", "view Alice"), "== Buy STONE ==", "Amount: 5 ");
        }
    }

    @Test
    void searchingByChatListsTheMatches() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.run("join Alice", "cmd Alice shop");
            assertHas(server.run("click Alice 18"), "Type what you are looking for");
            String found = server.run("chat Alice iron", "view Alice");
            // "iron" finds iron ingot and nothing with stone in it.
            assertHas(found, "== Search: iron ==", "0: iron ingot x1 | Buy: $10.00");
            assertFalse(found.contains("stone"), found);
            // After the results are left through slot 49, a search that matches nothing reports so
            // in chat.
            assertHas(server.run("click Alice 49", "click Alice 18", "chat Alice zzz"), "No items match zzz.");
        }
    }

    @Test
    void placeholdersResolve() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.run("join Alice", "join Bob");
            server.plugin().economy().deposit(server.player("Bob").getUniqueId(), money("1000"));
            // Bob has 100 + 1000 = 1100, which is the top balance, and puts Alice second.
            assertHas(server.run("papi Alice %emporium_balance% %emporium_balance_formatted% %emporium_baltop% "
                    + "%emporium_baltop_position%"), "[Alice] 100.00 $100.00 1100.00 2");
        }
    }

    @Test
    void refusedTradesChangeNothing() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.run("join Alice", "cmd Alice shop", "click Alice 12");
            // 64 of this Gear item would cost $6,400.00, so it costs $100.00 each, well above
            // Alice's 100.
            assertHas(server.run("click Alice 1 shift_left"), "You need $6,400.00, but you have $100.00.");
            assertHas(server.run("click Alice 1 shift_right"), "You don't have enough of that item to sell.");
            server.run("cmd Alice shop", "click Alice 13");
            assertHas(server.run("click Alice 0 right"), "This item can't be sold.");
            // 2304 dirt is 36 stacks of 64, which fills all 36 storage slots, so even one bread
            // has nowhere to go.
            server.run("give Alice DIRT 2304");
            assertHas(server.run("click Alice 0", "click Alice 24"), "Your inventory is full.");
            assertEquals(money("100.00"), server.balance("Alice"));
            assertEquals(0, server.count("Alice", Material.BREAD));

            // Room in plain stacks that the bought items don't join: all that is not given is paid back.
            for (int slot : new int[] {34, 35}) {
                // Two dirt stacks are swapped for single plain stone, so the only free room is in
                // those stacks.
                server.player("Alice").getInventory().setItem(slot, new ItemStack(Material.STONE, 1));
            }
            // Opens stone, sets a larger amount with slots 14 and 20, and confirms; the refusal
            // must leave no money spent.
            String unfitted = server.run("cmd Alice shop", "click Alice 11", "click Alice 0", "click Alice 14",
                    "click Alice 20", "click Alice 24");
            assertHas(unfitted, "Your inventory is full.");
            assertFalse(unfitted.contains("Bought"), unfitted);
            assertEquals(money("100.00"), server.balance("Alice"));
        }
    }
}
