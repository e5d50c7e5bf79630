/*
 * Makes shop menus read-only and turns clicks in them into navigation, balance messages, trades
 * and quantity edits. Every click or drag in a view whose top inventory is held by a ShopHolder is
 * cancelled. Clicks that pass a config-version check and a per-player cooldown are then routed by
 * menu type to one handler. Each handler decodes the holder's refId (a page number, "id#page", or
 * "itemId:MODE") and calls GuiManager to reopen menus or run trades. Cooldown timestamps live here
 * and are cleared on quit; quantity sessions are kept in GuiManager and shared with its menus and
 * chat input.
 */
package com.bridalia.listeners;

import com.bridalia.config.ConfigManager;
import com.bridalia.config.MessageManager;
import com.bridalia.economy.EconomyService;
import com.bridalia.gui.GuiManager;
import com.bridalia.gui.ShopHolder;
import com.bridalia.shops.ShopCategory;
import com.bridalia.shops.ShopItem;
import com.bridalia.shops.ShopManager;
import com.bridalia.util.MoneyFormatter;
import com.bridalia.util.ShopSearch;
import com.bridalia.util.SoundUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

public final class GuiListener implements Listener {
    private final GuiManager gui;
    private final ShopManager shops;
    private final ConfigManager config;
    private final MessageManager messages;
    private final EconomyService economy;
    private final MoneyFormatter money;
    /**
     * Time of each player's last accepted click, in epoch milliseconds; a concurrent map, and
     * entries are removed when the player quits.
     */
    private final Map<UUID, Long> lastClick = new ConcurrentHashMap<>();

    public GuiListener(GuiManager gui, ShopManager shops, ConfigManager config,
                       MessageManager messages, EconomyService economy, MoneyFormatter money) {
        this.gui = gui;
        this.shops = shops;
        this.config = config;
        this.messages = messages;
        this.economy = economy;
        this.money = money;
    }

    /**
     * A drag can spread items over several slots without raising a click event, so it is cancelled
     * separately for any view whose top inventory is a shop menu.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof ShopHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Cancels on HIGHEST so the cancellation is applied late. The holder check uses the view's top
     * inventory, so clicks in the player's own inventory under a shop menu are cancelled too.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof ShopHolder holder)) {
            return;
        }
        // Cancelled before the player check, so a click from a non-player entity still cannot move
        // menu items.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Stale menu guard.
        if (holder.configVersion() != shops.configVersion()) {
            // The menu was built from an older shop config, so its slots may no longer match
            // current categories or items; it is closed and the player is told the new category
            // and item counts.
            player.closeInventory();
            messages.send(player, "shop-reloaded", MessageManager.placeholders(
                    "categories", String.valueOf(shops.categories().size()),
                    "items", String.valueOf(shops.items().size())
            ));
            return;
        }

        // Example: cooldown 250 ms, last click at 1000, now 1200; 200 < 250, so the click is
        // dropped. A dropped click does not update the timestamp, so rapid clicking does not
        // extend the lockout. A cooldown of 0 lets every click through.
        long now = System.currentTimeMillis();
        long cooldown = config.clickCooldownMs();
        Long last = lastClick.get(player.getUniqueId());
        if (last != null && now - last < cooldown) {
            return;
        }
        // Recorded before the top-inventory check, so a click in the player's own inventory also
        // starts the cooldown.
        lastClick.put(player.getUniqueId(), now);

        // getClickedInventory() is null for clicks outside the window; those and bottom-inventory
        // clicks stop here after being cancelled.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
            // Only clicks in the menu itself are handled.
            return;
        }

        // In a view, raw slots 0 up to the top inventory's size minus one belong to the top
        // inventory, so after the check above this is the menu slot index.
        int slot = event.getRawSlot();
        ClickType click = event.getClick();
        boolean shift = click.isShiftClick();
        boolean right = click.isRightClick();

        switch (holder.type()) {
            case MAIN -> handleMainClick(player, holder, slot);
            case CATEGORY -> handleCategoryClick(player, holder, slot, shift, right);
            case SEARCH -> handleSearchClick(player, holder, slot, shift, right);
            case QUANTITY -> handleQuantityClick(player, holder, slot);
            case EDITOR -> player.closeInventory();
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastClick.remove(event.getPlayer().getUniqueId());
    }

    /**
     * refId holds the page number as text; unparseable text gives page 0 and negatives clamp to 0.
     * Fixed buttons are tested in order (brand, previous, next, search, close), so if two share a
     * slot the earlier one wins.
     */
    private void handleMainClick(Player player, ShopHolder holder, int slot) {
        int size = config.mainSize();
        int page = 0;
        try {
            page = Math.max(0, Integer.parseInt(holder.refId()));
        } catch (NumberFormatException ignored) {
            // default page
        }

        if (slot == GuiManager.mainBrandSlot(size)) {
            messages.send(player, "balance-self", MessageManager.placeholders(
                    "balance", money.format(economy.getBalance(player.getUniqueId()))
            ));
            SoundUtil.click(player, config);
            return;
        }
        // Categories are sorted by their configured slot, and the i-th layout position on a page
        // maps to the i-th category in this order, so this ordering must match the one used when
        // the menu was drawn.
        ArrayList<ShopCategory> cats = new ArrayList<>(shops.categories().values());
        cats.sort((first, second) -> Integer.compare(first.slot(), second.slot()));
        GuiManager.MainLayout layout = GuiManager.mainLayout(cats.size(), page, size);
        // Paging uses layout.page() rather than the parsed page, and only acts when there is more
        // than one page and a neighbouring page exists.
        if (slot == GuiManager.navPrevSlot(size) && layout.page() > 0 && layout.pages() > 1) {
            gui.openMainMenu(player, layout.page() - 1);
            SoundUtil.page(player, config);
            return;
        }
        if (slot == GuiManager.navNextSlot(size) && layout.page() < layout.pages() - 1 && layout.pages() > 1) {
            gui.openMainMenu(player, layout.page() + 1);
            SoundUtil.page(player, config);
            return;
        }
        if (slot == GuiManager.mainSearchSlot(size)) {
            gui.requestSearchInput(player);
            return;
        }
        int closeSlot = gui.mainCloseSlot(size);
        if (slot == closeSlot) {
            player.closeInventory();
            return;
        }

        // Map the clicked slot to a category on the current page.
        List<Integer> positions = layout.slots();
        // Seven categories per row for every row except two. Example: size 54 is 6 rows, 6 - 2 =
        // 4, so 28 per page and page 1 starts at index 28; size 27 or 9 gives 7.
        int perPage = Math.max(1, size / 9 - 2) * 7;
        if (perPage <= 0) {
            perPage = 7;
        }
        int firstIndex = layout.page() * perPage;
        for (int i = 0; i < positions.size(); i++) {
            if (positions.get(i) == slot) {
                int catIndex = firstIndex + i;
                if (catIndex >= 0 && catIndex < cats.size()) {
                    ShopCategory cat = cats.get(catIndex);
                    // The category is looked up again by id and opened only if it still exists;
                    // either way a matched position returns without the click sound.
                    if (shops.category(cat.id()).isPresent()) {
                        gui.openCategoryMenu(player, cat.id());
                    }
                }
                return;
            }
        }
        // Reached only for slots that are neither a button nor a category position.
        SoundUtil.click(player, config);
    }

    /**
     * refId is "categoryId#page". lastIndexOf keeps any earlier '#' in the id: "tools#2" gives
     * category "tools" and page 2, and "tools" alone gives page 0.
     */
    private void handleCategoryClick(Player player, ShopHolder holder, int slot, boolean shift, boolean right) {
        String ref = holder.refId();
        int hash = ref.lastIndexOf('#');
        String categoryId = hash >= 0 ? ref.substring(0, hash) : ref;
        int page = 0;
        if (hash >= 0) {
            try {
                page = Math.max(0, Integer.parseInt(ref.substring(hash + 1)));
            } catch (NumberFormatException ignored) {
                // default page
            }
        }
        int size = config.categorySize();
        if (slot == config.backSlot()) {
            gui.openMainMenu(player);
            return;
        }
        if (slot == GuiManager.navBalanceSlot(size)) {
            messages.send(player, "balance-self", MessageManager.placeholders(
                    "balance", money.format(economy.getBalance(player.getUniqueId()))
            ));
            SoundUtil.click(player, config);
            return;
        }
        // The page-indicator slot has no action.
        if (slot == GuiManager.navPageSlot(size)) {
            return;
        }
        // If the previous or next button cannot move (first or last page), control falls through
        // to the item lookup below with the button's slot.
        if (slot == GuiManager.navPrevSlot(size) && page > 0) {
            gui.openCategoryMenu(player, categoryId, page - 1);
            SoundUtil.page(player, config);
            return;
        }
        if (slot == GuiManager.navNextSlot(size)) {
            int perPage = GuiManager.itemsPerPage(config.categorySize());
            int pages = ShopSearch.pageCount(shops.itemsInCategory(categoryId).size(), perPage);
            if (page < pages - 1) {
                gui.openCategoryMenu(player, categoryId, page + 1);
                SoundUtil.page(player, config);
                return;
            }
        }

        // Map click slot to item index.
        List<ShopItem> all = shops.itemsInCategory(categoryId);
        // The raw slot is used directly as an index into the page after visibleItems filters it
        // for this player, so items must be laid out from slot 0 in list order.
        List<ShopItem> shown = GuiManager.visibleItems(player, ShopSearch.page(all, page, GuiManager.itemsPerPage(config.categorySize())));
        if (slot < 0 || slot >= shown.size()) {
            return;
        }
        // Re-resolved by id so the trade uses the current item definition.
        Optional<ShopItem> resolved = shops.item(shown.get(slot).id());
        if (resolved.isEmpty()) {
            return;
        }
        transactOrOpen(player, resolved.get(), shift, right);
    }

    /**
     * Same "text#page" refId format as category menus, but the text is the search query. Results
     * are recomputed with shops.search on every click, so paging and item lookup follow current
     * shop data.
     */
    private void handleSearchClick(Player player, ShopHolder holder, int slot, boolean shift, boolean right) {
        String ref = holder.refId();
        int hash = ref.lastIndexOf('#');
        String query = hash >= 0 ? ref.substring(0, hash) : ref;
        int page = 0;
        if (hash >= 0) {
            try {
                page = Math.max(0, Integer.parseInt(ref.substring(hash + 1)));
            } catch (NumberFormatException ignored) {
                // default page
            }
        }
        int size = config.categorySize();
        if (slot == config.backSlot()) {
            gui.openMainMenu(player);
            return;
        }
        if (slot == GuiManager.navBalanceSlot(size)) {
            messages.send(player, "balance-self", MessageManager.placeholders(
                    "balance", money.format(economy.getBalance(player.getUniqueId()))
            ));
            SoundUtil.click(player, config);
            return;
        }
        if (slot == GuiManager.navPageSlot(size)) {
            return;
        }
        List<ShopItem> all = shops.search(query);
        int perPage = GuiManager.itemsPerPage(config.categorySize());
        int pages = ShopSearch.pageCount(all.size(), perPage);
        if (slot == GuiManager.navPrevSlot(size) && page > 0) {
            gui.openSearchResults(player, query, page - 1);
            SoundUtil.page(player, config);
            return;
        }
        if (slot == GuiManager.navNextSlot(size) && page < pages - 1) {
            gui.openSearchResults(player, query, page + 1);
            SoundUtil.page(player, config);
            return;
        }

        List<ShopItem> shown = GuiManager.visibleItems(player, ShopSearch.page(all, page, GuiManager.itemsPerPage(config.categorySize())));
        if (slot < 0 || slot >= shown.size()) {
            return;
        }
        Optional<ShopItem> resolved = shops.item(shown.get(slot).id());
        if (resolved.isEmpty()) {
            return;
        }
        transactOrOpen(player, resolved.get(), shift, right);
    }

    private void transactOrOpen(Player player, ShopItem live, boolean shift, boolean right) {
        // Right click sells; any other click buys.
        GuiManager.Mode mode = right ? GuiManager.Mode.SELL : GuiManager.Mode.BUY;
        if (shift) {
            // Shift trades at once. Example: maxQuantity 100 and maxPurchase 32 give min(64, 32) =
            // 32.
            int qty = Math.min(64, Math.min(config.maxQuantity(), live.maxPurchase()));
            if (mode == GuiManager.Mode.BUY) {
                gui.executeBuy(player, live.id(), qty);
            } else {
                gui.executeSell(player, live.id(), qty);
            }
        } else {
            // Open the quantity menu at the item's default amount.
            gui.openQuantityMenu(player, live.id(), mode, live.amount());
        }
    }

    /**
     * refId is "itemId:MODE", split at the first colon. The mode text must match a Mode constant
     * exactly, otherwise valueOf throws and the menu closes, as it does when no colon is present.
     */
    private void handleQuantityClick(Player player, ShopHolder holder, int slot) {
        String ref = holder.refId();
        String[] parts = ref.split(":", 2);
        if (parts.length != 2) {
            player.closeInventory();
            return;
        }
        String itemId = parts[0];
        GuiManager.Mode mode;
        try {
            mode = GuiManager.Mode.valueOf(parts[1]);
        } catch (IllegalArgumentException ex) {
            player.closeInventory();
            return;
        }
        GuiManager.QuantitySession session = gui.quantitySessions().get(player.getUniqueId());
        // The stored amount is reused only when the session matches this item (case-insensitive)
        // and mode; otherwise the amount starts at 1.
        int current = (session != null && session.itemId().equalsIgnoreCase(itemId) && session.mode() == mode)
                ? session.amount() : 1;

        Optional<ShopItem> itemOpt = shops.item(itemId);
        if (itemOpt.isEmpty()) {
            player.closeInventory();
            return;
        }
        ShopItem item = itemOpt.get();
        int max = Math.min(config.maxQuantity(), item.maxPurchase());

        int size = config.quantitySize();
        // base is the first slot of the bottom row. Example: size 27 gives base 18, so 18 is -16,
        // 19 is -1, 20 is +1, 21 is +16, 22 is custom amount, 24 is confirm and 25 is cancel;
        // slots 10 to 14 set 1, 8, 16, 32 or 64.
        int base = Math.max(0, size - 9);
        ItemStack clicked = holder.getInventory().getItem(slot);
        // Empty slots do nothing, and the custom, confirm and cancel buttons also require their
        // expected material.
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }
        Material type = clicked.getType();
        if (slot == base) {
            setAmount(player, item, mode, current - 16, max);
        } else if (slot == base + 1) {
            setAmount(player, item, mode, current - 1, max);
        } else if (slot == base + 2) {
            setAmount(player, item, mode, current + 1, max);
        } else if (slot == base + 3) {
            setAmount(player, item, mode, current + 16, max);
        } else if (slot == base + 4 && type == Material.PAPER) {
            // Custom amount entry; the chat input listener reopens the menu after input.
            gui.requestChatAmount(player, item.id(), mode);
        } else if (slot == base + 6 && type == Material.GREEN_WOOL) {
            // current is already captured, so the session is dropped before the trade, and a later
            // menu for this item starts fresh at 1.
            gui.quantitySessions().remove(player.getUniqueId());
            player.closeInventory();
            if (mode == GuiManager.Mode.BUY) {
                gui.executeBuy(player, item.id(), current);
            } else {
                gui.executeSell(player, item.id(), current);
            }
        } else if (slot == base + 7 && type == Material.RED_WOOL) {
            gui.quantitySessions().remove(player.getUniqueId());
            // Cancel returns to the item's category, opened with the category id only.
            gui.openCategoryMenu(player, item.categoryId());
        } else if (slot == 10) {
            setAmount(player, item, mode, 1, max);
        } else if (slot == 11) {
            setAmount(player, item, mode, 8, max);
        } else if (slot == 12) {
            setAmount(player, item, mode, 16, max);
        } else if (slot == 13) {
            setAmount(player, item, mode, 32, max);
        } else if (slot == 14) {
            setAmount(player, item, mode, 64, max);
        }
    }

    /**
     * Clamps to [1, max]: current 10 minus 16 gives -6, stored as 1; with max 64, 60 plus 16 gives
     * 76, stored as 64; a max below 1 still yields 1. The session records the current config
     * version before the menu is redrawn from it.
     */
    private void setAmount(Player player, ShopItem item, GuiManager.Mode mode, int amount, int max) {
        int clamped = Math.max(1, Math.min(max, amount));
        gui.quantitySessions().put(player.getUniqueId(),
                new GuiManager.QuantitySession(item.id(), mode, clamped, shops.configVersion()));
        gui.refreshQuantityMenu(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof ShopHolder holder)) {
            return;
        }
        if (holder.type() == ShopHolder.Type.QUANTITY) {
            return;
        }
    }
}
