/*
 * Each test boots a fresh test server in a temporary folder, drives it with console lines, and
 * reads the printed slot listings to check that a click on a slot number acts on the entry printed
 * at that slot. The first test overfills the main menu so that it pages. The second test moves
 * items to other slots and checks that clicks follow the printed order, both in a category and in
 * search results.
 */
package com.bridalia;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.bridalia.TestServer.assertHas;

/** Clicks land on what the menu shows: the main menu's arrows, and items left out for lack of permission. */
class ShopClickTest {
    @TempDir
    File root;

    @Test
    void theArrowsPageThroughCategoriesAndSearchAndCloseStillWork() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // Five more categories, extra5 to extra9, with slots 5 to 9, overflow the first page:
            // Extra 7 still shows there at 16, and Extra 8 and Extra 9 move to the second page.
            for (int i = 5; i <= 9; i++) server.run("console shop createcategory extra" + i + " CHEST " + i + " Extra " + i);
            // On the first page, 26 is Next page and 18 is Search; on the second page the same two
            // slots become Close and Previous page.
            assertHas(server.run("join Alice", "cmd Alice shop", "view Alice"), "16: Extra 7", "26: Next page", "18: Search Shop");
            String second = server.run("click Alice 26", "view Alice");
            assertHas(second, "12: Extra 8", "13: Extra 9", "18: Previous page", "26: Close");
            assertHas(server.run("click Alice 18", "view Alice"), "10: Blocks", "26: Next page");
            // From page one, the first click on 26 goes to page two and the second click closes
            // the menu.
            assertHas(server.run("click Alice 26", "click Alice 26", "view Alice"), "[Alice] no menu open");
            // After the menu is reopened, slot 18 is the search button again, which shows that
            // paging left no stale slot mapping.
            assertHas(server.run("cmd Alice shop", "click Alice 18"), "Type what you are looking for");
        }
    }

    @Test
    void aClickOnAShownItemPicksThatItemWhenOthersAreHidden() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // Iron ingot and diamond are moved to slots 3 and 4, yet the category lists them at 0
            // and 1, so click 1 must reach the diamond.
            server.run("console shop setslot iron_ingot 3", "console shop setslot diamond 4", "join Alice");
            assertHas(server.run("cmd Alice shop", "click Alice 12", "view Alice"), "0: iron ingot", "1: diamond");
            assertHas(server.run("click Alice 1", "view Alice"), "== Buy DIAMOND ==");
            // The search results list iron ingot at 0, and a click there must open that item and
            // not the item at slot 0 of the category.
            assertHas(server.run("cmd Alice shop", "click Alice 18", "chat Alice ingot", "view Alice"), "0: iron ingot");
            assertHas(server.run("click Alice 0", "view Alice"), "== Buy IRON_INGOT ==");
        }
    }
}
