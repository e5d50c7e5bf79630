/*
 * Builds the shop's Bukkit inventory menus and runs buy and sell transactions against the economy
 * service. The menus are a paged category picker, paged category and search listings, a per-item
 * quantity selector and a 54-slot admin overview. Each menu makes a ShopHolder carrying a menu
 * type, a key string and the current shops.configVersion(). It then paints fills and chrome,
 * places item icons and opens the inventory for the player. Quantity selection, pending chat
 * amounts and pending searches live in three concurrent maps keyed by player UUID.
 * requestSearchInput and requestChatAmount each clear the player's other two entries, and
 * closeAllShopInventories clears all three.
 */
package com.bridalia.gui;

import com.bridalia.config.ConfigManager;
import com.bridalia.config.MessageManager;
import com.bridalia.economy.EconomyService;
import com.bridalia.economy.TransactionResult;
import com.bridalia.economy.TransactionType;
import com.bridalia.shops.ShopCategory;
import com.bridalia.shops.ShopItem;
import com.bridalia.shops.ShopManager;
import com.bridalia.util.InventoryUtil;
import com.bridalia.util.ItemBuilder;
import com.bridalia.util.ItemMatcher;
import com.bridalia.util.MoneyFormatter;
import com.bridalia.util.NumberUtil;
import com.bridalia.util.ShopSearch;
import com.bridalia.util.SoundUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Builds all shop GUIs and handles menu transitions.
 *
 * <p>Besides the menus it owns the per-player session maps for quantity
 * selection, pending chat amounts and pending search prompts.</p>
 */
public final class GuiManager {

    private final Plugin plugin;
    private final ConfigManager config;
    private final MessageManager messages;
    private final ShopManager shops;
    private final EconomyService economy;
    private final MoneyFormatter money;
    /**
     * Namespaced to this plugin as "item-id". The same key is passed to toDisplayStack,
     * toItemStack and ItemMatcher, so stacks given by executeBuy are found again by executeSell.
     */
    private final NamespacedKey pdcKey;

    /**
     * Used only by deserializeSafe and rawOf. Menu titles and player messages go through
     * MessageManager instead.
     */
    private final MiniMessage mini = MiniMessage.miniMessage();

    /** Per-player quantity-selection state (buy/sell flow). */
    private final Map<UUID, QuantitySession> quantitySessions = new ConcurrentHashMap<>();
    /** Per-player pending custom-amount chat inputs. */
    private final Map<UUID, PendingChatInput> chatInputs = new ConcurrentHashMap<>();

    /** Pending search query prompts, keyed by player. */
    private final Map<UUID, PendingSearch> searchInputs = new ConcurrentHashMap<>();

    /**
     * Only stores the collaborators and builds the persistent-data key; no menu or session work
     * happens here.
     */
    public GuiManager(Plugin plugin, ConfigManager config, MessageManager messages,
                      ShopManager shops, EconomyService economy, MoneyFormatter money) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.shops = shops;
        this.economy = economy;
        this.money = money;
        this.pdcKey = new NamespacedKey(plugin, "item-id");
    }

    /**
     * Hands out the same key instance used when building and matching shop stacks.
     */
    public NamespacedKey pdcKey() { return pdcKey; }

    /** Per-session state for the quantity selector. */
    public record QuantitySession(String itemId, Mode mode, int amount, long configVersion) { }

    /**
     * Chooses which price (unitBuy or unitSell), title template and confirm wording the quantity
     * flow uses.
     */
    public enum Mode { BUY, SELL }

    /**
     * Returns the live map itself, so removals or puts by a caller change the state this class
     * reads in refreshQuantityMenu.
     */
    public Map<UUID, QuantitySession> quantitySessions() { return quantitySessions; }

    /**
     * Live map; requestChatAmount fills it and closeAllShopInventories clears it.
     */
    public Map<UUID, PendingChatInput> chatInputs() { return chatInputs; }

    /**
     * Live map; requestSearchInput fills it, and requestChatAmount and closeAllShopInventories
     * clear it.
     */
    public Map<UUID, PendingSearch> searchInputs() { return searchInputs; }

    /**
     * expiresAt is epoch milliseconds, set by requestChatAmount to now plus the configured
     * timeout; with a 30 second timeout that is now + 30000.
     */
    public record PendingChatInput(String itemId, Mode mode, long expiresAt) { }

    /**
     * Holds only a deadline in epoch milliseconds, computed the same way as
     * PendingChatInput.expiresAt.
     */
    public record PendingSearch(long expiresAt) { }

    // ------------------------------------------------------------------
    // MAIN MENU — categories paged across fixed slots
    // ------------------------------------------------------------------
    // The main menu is a bordered panel with fixed chrome on the top and bottom
    // rows; only the rows between them (columns 1..7) hold categories, which page
    // when there are more than fit.

    /**
     * The previous / next arrow slots on the bottom bar. Clamped so a
     * degenerate 1-row inventory is still safe.
     */
    public static int navPrevSlot(int size) { return Math.max(0, size - 9); }
    /**
     * Both arrows sit on the bottom row. For a 54-slot menu, previous is 45 and next is 53; for a
     * 9-slot menu they are 0 and 8.
     */
    public static int navNextSlot(int size) { return Math.max(0, size - 1); }

    /** The balance chip slot on the bottom bar. */
    public static int navBalanceSlot(int size) { return Math.max(0, size - 3); }

    /** The brand badge slot in the top row, or -1 when the menu is too small. */
    public static int mainBrandSlot(int size) { return size >= 27 ? 4 : -1; }

    /** The search button slot: the first slot of the bottom row. */
    public static int mainSearchSlot(int size) { return Math.max(0, size - 9); }

    /** The configured close slot if it lies on the bottom row, otherwise the last slot. */
    public int mainCloseSlot(int size) {
        // Accepts the configured slot only if it lies in [size-9, size). For size 54 a configured
        // 49 is kept, while 8 or 60 fall back to 53.
        int configured = config.closeSlot();
        if (configured < size - 9 || configured >= size) return Math.max(0, size - 1);
        return configured;
    }

    /**
     * slots are absolute inventory slots in display order, page is the clamped page index and
     * pages is the total page count.
     */
    public record MainLayout(List<Integer> slots, int page, int pages) { }

    /** Where each of {@code total} categories sits on {@code page}, and the page count. */
    public static MainLayout mainLayout(int total, int page, int invSize) {
        // For size 54 this gives 6 rows and 4 content rows, so perPage is 28. A 9- or 18-slot menu
        // still gets one content row of 7.
        int rows = Math.max(1, invSize / 9);
        int contentRows = Math.max(1, rows - 2);
        int perRow = 7;
        int perPage = contentRows * perRow;
        int pages = ShopSearch.pageCount(total, perPage);
        // Zero categories forces page 0. Otherwise the page is clamped into [0, pages-1], and the
        // outer max keeps it at 0 if pageCount returns 0.
        int safe = total == 0 ? 0 : Math.max(0, Math.min(page, pages - 1));

        List<Integer> slots = new ArrayList<>();
        int start = safe * perPage;
        int end = Math.min(total, start + perPage);
        int idx = start;
        // Rows fill top down, each taking up to 7 entries, so only the last row of a page can be
        // short.
        for (int r = 0; r < contentRows && idx < end; r++) {
            int n = Math.min(perRow, end - idx);
            // A short row is centred within columns 1..7. For row 0 with 3 entries the slot is 9 +
            // 0 + 1 + (7-3)/2 = 12, giving slots 12, 13 and 14; a full row gives 10..16.
            int slot = 9 + r * 9 + 1 + (perRow - n) / 2;
            for (int i = 0; i < n; i++) slots.add(slot + i);
            idx += n;
        }
        return new MainLayout(slots, safe, pages);
    }

    public void openMainMenu(Player player) { openMainMenu(player, 0); }

    /** Opens page {@code page} of the category menu with fixed, padded slots. */
    public void openMainMenu(Player player, int page) {
        // Copies the category values so sorting does not touch the manager's map.
        List<ShopCategory> cats = new ArrayList<>(shops.categories().values());
        // The category's own slot value is used only as a sort key; positions come from
        // mainLayout. List.sort is stable, so ties keep map order.
        cats.sort((a, b) -> Integer.compare(a.slot(), b.slot()));

        int size = config.mainSize();
        // Must be set before paintTopRow, which builds the brand star from this field. The field
        // is shared by every player and holds whichever balance was fetched last.
        currentBalance = economy.getBalance(player.getUniqueId());

        MainLayout layout = mainLayout(cats.size(), page, size);
        Component title = messages.deserialize(config.mainTitle());
        // The holder key is the clamped page number as a string, so it stays valid even when the
        // requested page was out of range.
        ShopHolder holder = new ShopHolder(ShopHolder.Type.MAIN, String.valueOf(layout.page()),
                shops.configVersion());
        Inventory inv = Bukkit.createInventory(holder, size, title);
        // Links the holder back to its inventory after creation, since the inventory needs the
        // holder as its owner.
        holder.setInventory(inv);

        // Bordered panel + fixed chrome: the top row is chrome (the brand badge owns
        // slot 4); the floor scrolls when paged.
        paintTopRow(inv, size);
        // Painted after the top row. On a menu of 9 slots both rows are the same row, and the
        // bottom fill repaints it.
        paintBottomRow(inv, size);
        int searchSlot = mainSearchSlot(size);
        // matchMaterial returns null for an unknown name, and the compass is used in that case.
        Material searchMat = Material.matchMaterial(config.searchButtonMaterial());
        inv.setItem(searchSlot, ItemBuilder.button(searchMat == null ? Material.COMPASS : searchMat,
                config.searchButtonName(),
                List.of("<gray>Find any item by name", "<yellow>Click to search")));

        // The close button is skipped when it would land on the search slot, for example when the
        // configured close slot equals size-9.
        int closeSlot = mainCloseSlot(size);
        // The search button keeps priority over close because close is only placed when the two
        // slots differ.
        if (closeSlot != searchSlot) {
            Material closeMat = Material.matchMaterial(config.closeMaterial());
            inv.setItem(closeSlot, ItemBuilder.button(closeMat == null ? Material.BARRIER : closeMat,
                    config.closeName()));
        }
        // All paging chrome is drawn only when there is more than one page.
        if (layout.pages() > 1) {
            // The paper goes at size-5, which is slot 49 in a 54-slot menu. The guard skips
            // negative slots in tiny menus and never covers search or close.
            int pageSlot = size - 5;
            if (pageSlot >= 0 && pageSlot < size && pageSlot != searchSlot && pageSlot != closeSlot) {
                inv.setItem(pageSlot, pagePaper(layout.page() + 1, layout.pages()));
            }
            // The arrows are set after the search and close buttons, so they replace either one
            // when they share a slot.
            if (layout.page() > 0) {
                inv.setItem(navPrevSlot(size), ItemBuilder.button(Material.ARROW,
                        messages.raw("category-previous")));
            }
            if (layout.page() < layout.pages() - 1) {
                inv.setItem(navNextSlot(size), ItemBuilder.button(Material.ARROW,
                        messages.raw("category-next")));
            }
        }

        List<Integer> slots = layout.slots();
        // Same formula as mainLayout's perPage, so firstIndex lines up with the layout's slot
        // list. On page 1 of a 54-slot menu, firstIndex is 28 and slot entry 0 shows category 28.
        int perPage = slotsPerMainPage(size);
        int firstIndex = layout.page() * perPage;
        for (int i = 0; i < slots.size(); i++) {
            int catIndex = firstIndex + i;
            // Guards against a layout list longer than the remaining categories.
            if (catIndex < 0 || catIndex >= cats.size()) continue;
            ShopCategory cat = cats.get(catIndex);
            int slot = slots.get(i);
            // Guards slots beyond a small inventory.
            if (slot < 0 || slot >= size) continue;
            inv.setItem(slot, categoryIcon(cat));
        }
        player.openInventory(inv);
        SoundUtil.click(player, config);
    }

    /** How many category icons one page of the picker can hold. */
    private int slotsPerMainPage(int size) {
        // Must stay identical to the perPage calculation in mainLayout, or category indexes and
        // slots will drift apart.
        int rows = Math.max(1, size / 9);
        return Math.max(1, rows - 2) * 7;
    }

    /**
     * A blank description adds no line. The count reads "1 item" only for exactly one, and "0
     * items" or "5 items" otherwise.
     */
    private ItemStack categoryIcon(ShopCategory cat) {
        List<String> lore = new ArrayList<>();
        if (!cat.descriptionPlain().isBlank()) lore.add("<gray>" + cat.descriptionPlain());
        // Counts every item in the category, including ones a viewer may lack permission to see.
        long count = shops.itemsInCategory(cat.id()).size();
        lore.add("<gray>" + count + (count == 1L ? " item" : " items"));
        lore.add("");
        lore.add("<yellow>Click to browse");
        // The display name is a Component, so it is turned back into MiniMessage text because
        // ItemBuilder.button takes strings.
        return ItemBuilder.button(cat.icon(), rawOf(cat.displayName()), lore);
    }

    /**
     * The star's lore shows shop-wide totals plus the currentBalance set by openMainMenu.
     */
    private ItemStack brandStar() {
        Material mat = Material.matchMaterial(config.brandMaterial());
        List<String> lore = List.of("<gray>" + shops.categories().size() + " categories",
                "<gray>" + shops.items().size() + " items",
                "",
                "<gray>Your balance: <yellow>" + money.format(currentBalance));
        return ItemBuilder.button(mat == null ? Material.NETHER_STAR : mat,
                config.brandName(), lore);
    }

    /** The balance the screen was last opened for (drives the star's lore). */
    private BigDecimal currentBalance = BigDecimal.ZERO;

    /**
     * Caps a listing page at five full rows. In a 54-slot menu this leaves the last 9 slots for
     * navigation.
     */
    public static final int ITEMS_PER_PAGE = 45;

    /**
     * The fill is null when the border is configured as air, and then only the star is placed.
     */
    private void paintTopRow(Inventory inv, int size) {
        ItemStack border = borderFill();
        // The brand slot carries the star (set after), so skip it here; the rest of
        // the top row frames the open floor. Guard the loop by the actual inventory
        // size so a configured size below 9 cannot overrun the inventory.
        int end = Math.min(9, size);
        for (int i = 0; i < end; i++) {
            // The brand slot is skipped here because the star is placed after the loop.
            if (border != null && i != mainBrandSlot(size)) inv.setItem(i, border);
        }
        int brand = mainBrandSlot(size);
        // The brand slot is -1 below 27 slots, so smaller menus get no star.
        if (brand >= 0 && brand < size) inv.setItem(brand, brandStar());
    }

    private void paintBottomRow(Inventory inv, int size) {
        ItemStack border = borderFill();
        // With an air border the bottom row is left empty.
        if (border == null) return;
        // For sizes under 9 the start is 0, and the whole inventory is filled.
        int start = Math.max(0, size - 9);
        for (int i = start; i < size; i++) inv.setItem(i, border);
    }

    /** The configured border/chrome fill, or {@code null} when set to air (none). */
    private ItemStack borderFill() {
        // Air means no border at all, while an unknown material falls back to a black pane.
        // innerFill handles an unknown name by using no fill instead.
        String name = config.borderMaterial();
        if (ConfigManager.isAirFill(name)) return null;
        Material mat = Material.matchMaterial(name);
        if (mat == null) mat = Material.BLACK_STAINED_GLASS_PANE;
        return ItemBuilder.filler(mat);
    }

    private ItemStack pagePaper(int page, int pages) {
        Material mat = Material.matchMaterial(config.pageIndicatorMaterial());
        // Callers pass a 1-based page, so page index 0 of 3 renders as 1 and 3.
        String name = config.pageIndicatorName()
                .replace("{page}", String.valueOf(page))
                .replace("{pages}", String.valueOf(pages));
        return ItemBuilder.button(mat == null ? Material.PAPER : mat, name);
    }

    /** The player's balance chip shown on the listing screens' bottom bar. */
    private ItemStack balanceChip(BigDecimal balance) {
        // An unknown material name falls back to a gold nugget; the lore is the formatted balance.
        Material mat = Material.matchMaterial(config.balanceChipMaterial());
        return ItemBuilder.button(mat == null ? Material.GOLD_NUGGET : mat,
                config.balanceChipName(),
                List.of("<yellow>" + money.format(balance)));
    }

    /** How many items a listing page of this size can hold (top rows only). */
    public static int itemsPerPage(int invSize) {
        // This is the inventory size less the bottom bar, capped at 45 and at least 1. So 54 gives
        // 45, 27 gives 18 and 9 gives 1.
        return Math.max(1, Math.min(ITEMS_PER_PAGE, invSize - 9));
    }

    // ------------------------------------------------------------------
    // CATEGORY MENU (items) — clamped, paginated
    // ------------------------------------------------------------------
    public void openCategoryMenu(Player player, String categoryId) { openCategoryMenu(player, categoryId, 0); }

    /** Opens one page of a category listing. */
    public void openCategoryMenu(Player player, String categoryId, int page) {
        // An unknown category id sends a message and opens nothing.
        Optional<ShopCategory> catOpt = shops.category(categoryId);
        if (catOpt.isEmpty()) {
            messages.send(player, "shop-category-not-found");
            return;
        }
        ShopCategory cat = catOpt.get();
        int size = config.categorySize();
        int perPage = itemsPerPage(size);
        List<ShopItem> all = shops.itemsInCategory(cat.id());
        // Pages are counted over all items in the category, before the permission filter.
        int pages = ShopSearch.pageCount(all.size(), perPage);
        // Clamps the page into range. When pages is 0, min gives -1 and max turns it back to 0.
        int safePage = Math.max(0, Math.min(page, pages - 1));
        // The permission filter runs on one page slice, so a page can show fewer than perPage
        // items while the page count stays the same.
        List<ShopItem> shown = visibleItems(player, ShopSearch.page(all, safePage, perPage));

        String titleRaw = config.categoryTitle()
                .replace("{category}", cat.displayNamePlain())
                .replace("{page}", String.valueOf(safePage + 1))
                .replace("{pages}", String.valueOf(pages));
        Component title = messages.deserialize(titleRaw);
        // The key is "categoryId#page", for example "tools#2", built from the clamped page.
        ShopHolder holder = new ShopHolder(ShopHolder.Type.CATEGORY, cat.id() + "#" + safePage, shops.configVersion());
        Inventory inv = Bukkit.createInventory(holder, size, title);
        holder.setInventory(inv);

        // The fill goes in first so item icons overwrite the inner panes in their slots.
        paintItemArea(inv, size);
        BigDecimal balance = economy.getBalance(player.getUniqueId());
        int slot = 0;
        for (ShopItem item : shown) {
            // Looks the item up again by id and falls back to the listed instance when the lookup
            // is empty.
            ShopItem live = shops.item(item.id()).orElse(item);
            // Items occupy slots 0 up to perPage, which is at most size-9, so they stay above the
            // bottom bar.
            if (slot < perPage) inv.setItem(slot++, displayStack(live, balance));
        }
        // Drawn after the items, on the bottom row only.
        navRow(inv, size, safePage, pages, "category", balance);
        player.openInventory(inv);
        SoundUtil.click(player, config);
    }

    /** Opens a search-results listing. An empty result reports instead of opening blank. */
    public void openSearchResults(Player player, String query, int page) {
        int size = config.categorySize();
        int perPage = itemsPerPage(size);
        // The emptiness check runs before the permission filter. Results that are all hidden still
        // open a menu with no item icons.
        List<ShopItem> all = shops.search(query);
        if (all.isEmpty()) {
            messages.send(player, "search-no-results",
                    MessageManager.placeholders("query", query));
            // Only this early exit plays the error sound; a non-empty result plays the click
            // sound.
            SoundUtil.error(player, config);
            return;
        }
        int pages = ShopSearch.pageCount(all.size(), perPage);
        // Uses the same clamping as the category listing.
        int safePage = Math.max(0, Math.min(page, pages - 1));
        List<ShopItem> shown = visibleItems(player, ShopSearch.page(all, safePage, perPage));

        String titleRaw = config.searchTitle()
                .replace("{query}", query)
                .replace("{page}", String.valueOf(safePage + 1))
                .replace("{pages}", String.valueOf(pages));
        Component title = messages.deserialize(titleRaw);
        // The key is "query#page" with the clamped page.
        ShopHolder holder = new ShopHolder(ShopHolder.Type.SEARCH, query + "#" + safePage, shops.configVersion());
        Inventory inv = Bukkit.createInventory(holder, size, title);
        holder.setInventory(inv);

        paintItemArea(inv, size);
        BigDecimal balance = economy.getBalance(player.getUniqueId());
        int slot = 0;
        for (ShopItem item : shown) {
            ShopItem live = shops.item(item.id()).orElse(item);
            // Same re-lookup and slot bound as the category listing.
            if (slot < perPage) inv.setItem(slot++, displayStack(live, balance));
        }
        // The "search" kind makes navRow use the search-previous and search-next labels.
        navRow(inv, size, safePage, pages, "search", balance);
        player.openInventory(inv);
        SoundUtil.click(player, config);
    }

    /** The items of a listing page that the viewer sees: those behind a permission they lack are left out. */
    public static List<ShopItem> visibleItems(Player viewer, List<ShopItem> page) {
        // A null permission means the item is visible to everyone.
        return page.stream().filter(item -> item.permission() == null || viewer.hasPermission(item.permission())).toList();
    }

    /** Fills the item area with the configured inner pane and the bottom bar with borders. */
    private void paintItemArea(Inventory inv, int size) {
        ItemStack inner = innerFill();
        ItemStack border = borderFill();
        // Slots from size-9 onward get the border, and all earlier slots get the inner fill.
        // Either fill is skipped when it is null.
        int navStart = Math.max(0, size - 9);
        for (int i = 0; i < size; i++) {
            if (i >= navStart) {
                if (border != null) inv.setItem(i, border);
            } else if (inner != null) {
                inv.setItem(i, inner);
            }
        }
    }

    /** The configured listing-area fill, or {@code null} when set to air (none). */
    private ItemStack innerFill() {
        String name = config.innerMaterial();
        if (ConfigManager.isAirFill(name)) return null;
        Material mat = Material.matchMaterial(name);
        // Unlike borderFill, an unrecognised material name means no inner fill.
        if (mat == null) return null;
        return ItemBuilder.filler(mat);
    }

    /**
     * Bottom navigation. The back button is drawn when the configured slot fits
     * the inventory. Previous / Next and the page paper render when
     * {@code pages > 1}, and the balance chip fills its slot unless a nav
     * button already claims it.
     */
    private void navRow(Inventory inv, int size, int page, int pages, String kind, BigDecimal balance) {
        // The back button is placed first whenever its configured slot fits the inventory, and the
        // other controls yield to it.
        int backSlot = config.backSlot();
        if (backSlot >= 0 && backSlot < size) {
            Material backMat = Material.matchMaterial(config.backMaterial());
            inv.setItem(backSlot, ItemBuilder.button(backMat == null ? Material.ARROW : backMat, config.backName()));
        }
        if (pages > 1) {
            int prevSlot = navPrevSlot(size);
            int nextSlot = navNextSlot(size);
            // The previous arrow appears only after page 0 and not on the back slot; the next
            // arrow appears only before the last page.
            if (page > 0 && prevSlot != backSlot) {
                inv.setItem(prevSlot, ItemBuilder.button(Material.ARROW,
                        rawMessage(kind.equals("search") ? "search-previous" : "category-previous")));
            }
            if (page < pages - 1 && nextSlot != backSlot) {
                inv.setItem(nextSlot, ItemBuilder.button(Material.ARROW,
                        rawMessage(kind.equals("search") ? "search-next" : "category-next")));
            }
            // The paper goes at size-4, which is slot 50 in a 54-slot menu, unless the back button
            // or an arrow slot claims it.
            int pageSlot = navPageSlot(size);
            if (pageSlot != backSlot && pageSlot != prevSlot && pageSlot != nextSlot) {
                inv.setItem(pageSlot, pagePaper(page + 1, pages));
            }
        }
        int balanceSlot = navBalanceSlot(size);
        // Compared against the arrow slots even on a single page where no arrows are drawn. In a
        // 54-slot menu the chip sits at 51 unless the back button is configured there.
        if (balanceSlot != backSlot && balanceSlot != navPrevSlot(size) && balanceSlot != navNextSlot(size)) {
            inv.setItem(balanceSlot, balanceChip(balance));
        }
    }

    /** The position of the "page N of M" paper on the bottom bar. */
    public static int navPageSlot(int size) { return Math.max(0, size - 4); }

    /**
     * Returns the unparsed message template so ItemBuilder.button can parse it.
     */
    private String rawMessage(String key) { return messages.raw(key); }

    private ItemStack displayStack(ShopItem item, BigDecimal viewerBalance) {
        // Starts from the item's own display stack, which is built with the item-id key.
        ItemStack stack = item.toDisplayStack(plugin, pdcKey);
        ItemMeta meta = stack.getItemMeta();
        // Without meta the stack is returned with none of the price lore.
        if (meta == null) return stack;

        // Preserve the item's original description/enchant lore, then append ours.
        List<Component> lore = meta.hasLore() && meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();
        // A blank line separates the item's own lore from the shop lines.
        lore.add(Component.text(""));
        // Prices are per single item, not per pack. A buy price of 10 for a pack of 4 shows as
        // 2.50 at two decimals.
        if (item.buyable()) lore.add(deserializeSafe("<gray>Buy: <yellow>" + money.format(unitBuy(item))));
        else lore.add(deserializeSafe("<gray>Buy: <red>Not available"));
        if (item.sellable()) lore.add(deserializeSafe("<gray>Sell: <yellow>" + money.format(unitSell(item))));
        else lore.add(deserializeSafe("<gray>Sell: <red>Not available"));
        lore.add(deserializeSafe("<gray>Pack: <white>" + item.amount() + "x"));
        // Affordability compares the balance with the price of one item. A balance of 2 against a
        // unit price of 2.50 shows not-affordable.
        if (config.showAffordability() && item.buyable() && viewerBalance != null) {
            BigDecimal unit = unitBuy(item);
            if (viewerBalance.compareTo(unit) >= 0) lore.add(deserializeSafe(messages.raw("affordable")));
            else lore.add(deserializeSafe(messages.raw("not-affordable")));
        }
        lore.add(Component.text(""));
        lore.add(deserializeSafe("<yellow>Left Click <gray>→ Buy"));
        lore.add(deserializeSafe("<yellow>Right Click <gray>→ Sell"));
        lore.add(deserializeSafe("<yellow>Shift + Click <gray>→ Buy/Sell 64"));
        // The meta is edited on a copy, so it must be written back to the stack for the lore to
        // appear.
        meta.lore(lore);
        stack.setItemMeta(meta);
        return stack;
    }

    private BigDecimal unitBuy(ShopItem item) {
        int decimals = config.currencyDecimals();
        // Divides the pack price by the pack size to 10 decimal places, then rounds to the
        // currency scale. With 10, 3 and 2 decimals the result is 3.3333333333 and then 3.33. A
        // pack size of 0 makes divide throw ArithmeticException.
        BigDecimal unit = item.buyPrice()
                .divide(BigDecimal.valueOf(item.amount()), 10, RoundingMode.HALF_UP);
        return unit.setScale(decimals, RoundingMode.HALF_UP);
    }

    private BigDecimal unitSell(ShopItem item) {
        int decimals = config.currencyDecimals();
        // Same two-step rounding as unitBuy, applied to the sell price.
        BigDecimal unit = item.sellPrice()
                .divide(BigDecimal.valueOf(item.amount()), 10, RoundingMode.HALF_UP);
        return unit.setScale(decimals, RoundingMode.HALF_UP);
    }

    // ------------------------------------------------------------------
    // QUANTITY MENU
    // ------------------------------------------------------------------
    public void openQuantityMenu(Player player, String itemId, Mode mode, int initialAmount) {
        Optional<ShopItem> itemOpt = shops.item(itemId);
        // The item is checked first, then whether it can be bought or sold in the chosen mode.
        if (itemOpt.isEmpty()) { messages.send(player, "shop-item-not-found"); return; }
        ShopItem item = itemOpt.get();
        if (mode == Mode.BUY && !item.buyable()) {
            messages.send(player, "item-not-buyable");
            SoundUtil.error(player, config);
            return;
        }
        if (mode == Mode.SELL && !item.sellable()) {
            messages.send(player, "item-not-sellable");
            SoundUtil.error(player, config);
            return;
        }
        // The limit is the smaller of the global cap and the item's own cap.
        int max = Math.min(config.maxQuantity(), item.maxPurchase());
        // Clamps the start amount into [1, max]: with max 64, 100 becomes 64 and 0 becomes 1.
        // Math.max runs last, so the result is 1 even if max is below 1.
        int amount = Math.max(1, Math.min(max, initialAmount));
        // Replaces any earlier session for the player. It records the clamped amount and the
        // config version current at opening.
        quantitySessions.put(player.getUniqueId(), new QuantitySession(item.id(), mode, amount, shops.configVersion()));
        renderQuantityMenu(player, item, mode, amount);
    }

    private void renderQuantityMenu(Player player, ShopItem item, Mode mode, int amount) {
        int size = config.quantitySize();
        String template = mode == Mode.BUY ? config.quantityTitleBuy() : config.quantityTitleSell();
        String titleRaw = template.replace("{item}", item.displayNamePlain());
        Component title = messages.deserialize(titleRaw);
        // The key is "itemId:MODE", for example "diamond:BUY".
        ShopHolder holder = new ShopHolder(ShopHolder.Type.QUANTITY, item.id() + ":" + mode.name(), shops.configVersion());
        Inventory inv = Bukkit.createInventory(holder, size, title);
        holder.setInventory(inv);

        // Bordered frame (top row + side walls); the bottom row is left for the controls.
        ItemStack border = borderFill();
        if (border != null) {
            // For 27 slots the frame covers 0-8 and the side walls 9 and 17. The bottom row 18-26
            // is kept free for controls.
            for (int i = 0; i < size; i++) {
                boolean bottomRow = i >= Math.max(0, size - 9);
                boolean edge = i < 9 || i % 9 == 0 || i % 9 == 8;
                if (edge && !bottomRow) inv.setItem(i, border);
            }
        }

        int displaySlot = 4;
        // Slot 4 is used unless the inventory has 4 or fewer slots; then the middle slot is used.
        if (displaySlot < 0 || displaySlot >= size) displaySlot = size / 2;
        inv.setItem(displaySlot, quantityDisplayStack(player, item, mode, amount));

        // Controls fill base+0 to base+4, then base+6 and base+7. The slots base+5 and base+8 stay
        // empty because the bottom row gets no border.
        int base = Math.max(0, size - 9);
        inv.setItem(base,     ItemBuilder.button(Material.RED_CONCRETE, "<red>-16"));
        inv.setItem(base + 1, ItemBuilder.button(Material.RED_CONCRETE_POWDER, "<red>-1"));
        inv.setItem(base + 2, ItemBuilder.button(Material.GREEN_CONCRETE_POWDER, "<green>+1"));
        inv.setItem(base + 3, ItemBuilder.button(Material.GREEN_CONCRETE, "<green>+16"));
        inv.setItem(base + 4, ItemBuilder.button(Material.PAPER, "<yellow>Custom",
                List.of("<gray>Click, then type amount in chat")));
        inv.setItem(base + 6, ItemBuilder.button(Material.GREEN_WOOL, "<green>Confirm",
                List.of("<gray>Click to " + (mode == Mode.BUY ? "buy" : "sell"))));
        inv.setItem(base + 7, ItemBuilder.button(Material.RED_WOOL, "<red>Cancel"));

        // The preset buttons sit in slots 10-14 of the second row, just inside the left wall at
        // slot 9, so they need at least 27 slots.
        if (size >= 27) {
            inv.setItem(10, ItemBuilder.button(Material.OAK_BUTTON, "<white>1"));
            inv.setItem(11, ItemBuilder.button(Material.OAK_BUTTON, "<white>8"));
            inv.setItem(12, ItemBuilder.button(Material.OAK_BUTTON, "<white>16"));
            inv.setItem(13, ItemBuilder.button(Material.OAK_BUTTON, "<white>32"));
            inv.setItem(14, ItemBuilder.button(Material.OAK_BUTTON, "<white>64"));
        }
        player.openInventory(inv);
        SoundUtil.click(player, config);
    }

    public void refreshQuantityMenu(Player player) {
        QuantitySession session = quantitySessions.get(player.getUniqueId());
        // Without a session there is nothing to redraw.
        if (session == null) return;
        Optional<ShopItem> itemOpt = shops.item(session.itemId());
        // If the item has gone, the session is dropped and the menu is closed instead of redrawn.
        if (itemOpt.isEmpty()) {
            quantitySessions.remove(player.getUniqueId());
            player.closeInventory();
            return;
        }
        // Builds and opens a whole new inventory from the session's mode and amount.
        renderQuantityMenu(player, itemOpt.get(), session.mode(), session.amount());
    }

    private ItemStack quantityDisplayStack(Player viewer, ShopItem item, Mode mode, int amount) {
        ItemStack stack = item.toDisplayStack(plugin, pdcKey);
        // The unit price follows the mode, and the total comes from the rounded unit price times
        // the amount via NumberUtil.
        BigDecimal unit = mode == Mode.BUY ? unitBuy(item) : unitSell(item);
        BigDecimal total = NumberUtil.totalPrice(unit, amount, config.currencyDecimals());

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;
        List<Component> lore = meta.hasLore() && meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();
        lore.add(Component.text(""));
        lore.add(deserializeSafe("<gray>Amount: <white>" + amount));
        lore.add(deserializeSafe("<gray>Total: <yellow>" + money.format(total)));
        lore.add(deserializeSafe("<gray>Unit: <yellow>" + money.format(unit)));
        // The balance is fetched again on every render, so the lore reflects the balance at that
        // moment.
        BigDecimal balance = economy.getBalance(viewer.getUniqueId());
        lore.add(deserializeSafe(messages.raw("your-balance").replace("%balance%", money.format(balance))));
        // Only buying warns, and it compares against the full total rather than one unit.
        if (mode == Mode.BUY && balance.compareTo(total) < 0) {
            lore.add(deserializeSafe(messages.raw("not-affordable")));
        }
        meta.lore(lore);
        stack.setItemMeta(meta);
        return stack;
    }

    private Component deserializeSafe(String text) {
        // If parsing fails, anything between angle brackets is stripped: "<gray>Buy: <yellow>5"
        // becomes "Buy: 5".
        try { return mini.deserialize(text); }
        catch (Exception ex) { return Component.text(text.replaceAll("<[^>]*>", "")); }
    }

    private String rawOf(Component component) {
        // If serialisation fails, the fixed label "<white>Shop" is used.
        try { return mini.serialize(component); }
        catch (Exception ex) { return "<white>Shop"; }
    }

    // ------------------------------------------------------------------
    // BUY / SELL execution
    // ------------------------------------------------------------------
    public void executeBuy(Player player, String itemId, int quantity) {
        Optional<ShopItem> itemOpt = shops.item(itemId);
        if (itemOpt.isEmpty()) {
            messages.send(player, "shop-item-not-found");
            SoundUtil.error(player, config);
            return;
        }
        ShopItem item = itemOpt.get();
        // Uses the same cap as the quantity menu, so an amount set there passes this check unless
        // the config changed in between.
        int max = Math.min(config.maxQuantity(), item.maxPurchase());
        // A quantity below 1 also reports the "quantity-too-high" message with the current max.
        if (quantity < 1 || quantity > max) {
            messages.send(player, "quantity-too-high", MessageManager.placeholders("max", String.valueOf(max)));
            SoundUtil.error(player, config);
            return;
        }
        if (item.permission() != null && !player.hasPermission(item.permission())) {
            messages.send(player, "no-permission"); SoundUtil.error(player, config); return;
        }
        if (!item.buyable()) {
            messages.send(player, "item-not-buyable"); SoundUtil.error(player, config); return;
        }
        // The total is built from the rounded unit price, not from buyPrice directly, so it
        // matches what the quantity menu showed.
        BigDecimal unit = unitBuy(item);
        BigDecimal total = NumberUtil.totalPrice(unit, quantity, config.currencyDecimals());
        BigDecimal balance = economy.getBalance(player.getUniqueId());
        // Money is checked before inventory space, so a player short of both only hears about the
        // money.
        if (balance.compareTo(total) < 0) {
            messages.send(player, "not-enough-money", MessageManager.placeholders(
                    "required", money.format(total), "balance", money.format(balance)));
            SoundUtil.error(player, config);
            return;
        }
        // Check inventory capacity first so we never charge the player for
        // items that won't fit.
        if (!InventoryUtil.canFit(player.getInventory(), item.material(), quantity)) {
            // This space check runs before the withdrawal, so the player is not charged for items
            // that cannot fit.
            messages.send(player, "inventory-full"); SoundUtil.error(player, config); return;
        }
        // A failed withdrawal returns before any item is given.
        TransactionResult result = economy.withdraw(player.getUniqueId(), total,
                TransactionType.SHOP_BUY, null, "Bought " + quantity + "x " + item.id());
        if (!result.success()) {
            messages.send(player, "purchase-failed", MessageManager.placeholders("reason", result.message()));
            SoundUtil.error(player, config);
            return;
        }
        // A single-item prototype; giveItems returns how many of the quantity could not be placed.
        ItemStack prototype = item.toItemStack(plugin, pdcKey, 1);
        int leftover = InventoryUtil.giveItems(player.getInventory(), prototype, quantity);
        if (leftover > 0) {
            // Shouldn't normally happen given the canFit pre-check, but be safe.
            BigDecimal refund = NumberUtil.totalPrice(unit, leftover, config.currencyDecimals());
            // The refund uses the same unit price. For 10 bought with 3 left over, the player gets
            // 3 units back and 7 are counted as fitted.
            economy.deposit(player.getUniqueId(), refund, TransactionType.SHOP_BUY, null,
                    "Refund for unfitted items (" + leftover + "x)");
            int fitted = quantity - leftover;
            // The success message appears only when some items fitted. The inventory-full message
            // follows in every leftover case.
            if (fitted > 0) {
                messages.send(player, "purchase-success", MessageManager.placeholders(
                        "amount", String.valueOf(fitted),
                        "item", item.displayNamePlain(),
                        "price", money.format(NumberUtil.totalPrice(unit, fitted, config.currencyDecimals()))));
            }
            messages.send(player, "inventory-full");
            SoundUtil.error(player, config);
            player.updateInventory();
            return;
        }
        player.updateInventory();
        messages.send(player, "purchase-success", MessageManager.placeholders(
                "amount", String.valueOf(quantity),
                "item", item.displayNamePlain(),
                "price", money.format(total)));
        SoundUtil.purchase(player, config);
    }

    public void executeSell(Player player, String itemId, int quantity) {
        Optional<ShopItem> itemOpt = shops.item(itemId);
        if (itemOpt.isEmpty()) {
            messages.send(player, "shop-item-not-found");
            SoundUtil.error(player, config);
            return;
        }
        ShopItem item = itemOpt.get();
        // Selling uses the same quantity cap as buying, including the item's maxPurchase.
        int max = Math.min(config.maxQuantity(), item.maxPurchase());
        if (quantity < 1 || quantity > max) {
            messages.send(player, "quantity-too-high", MessageManager.placeholders("max", String.valueOf(max)));
            SoundUtil.error(player, config);
            return;
        }
        if (!item.sellable()) {
            messages.send(player, "item-not-sellable"); SoundUtil.error(player, config); return;
        }
        // Owned copies are counted through ItemMatcher with the shop's key before anything is
        // taken.
        int owned = ItemMatcher.countOwned(player, item, pdcKey);
        if (owned < quantity) {
            messages.send(player, "not-enough-items"); SoundUtil.error(player, config); return;
        }
        BigDecimal unit = unitSell(item);
        BigDecimal total = NumberUtil.totalPrice(unit, quantity, config.currencyDecimals());
        BigDecimal balance = economy.getBalance(player.getUniqueId());
        // The balance cap is checked before any items are removed. Balance 990 plus a total of 20
        // against a max of 1000 is rejected with the inventory untouched.
        if (balance.add(total).compareTo(economy.getMaxBalance()) > 0) {
            messages.send(player, "exceeds-max-balance", MessageManager.placeholders("max", money.format(economy.getMaxBalance())));
            SoundUtil.error(player, config);
            return;
        }
        // Items are removed before the money is paid, so the steps below restore items rather than
        // money.
        int removed = ItemMatcher.removeOwned(player, item, pdcKey, quantity);
        if (removed != quantity) {
            // Roll back any partially removed items.
            if (removed > 0) {
                ItemStack prototype = item.toItemStack(plugin, pdcKey, 1);
                InventoryUtil.giveItems(player.getInventory(), prototype, removed);
                player.updateInventory();
            }
            messages.send(player, "sell-failed", MessageManager.placeholders("reason", "Could not remove items."));
            SoundUtil.error(player, config);
            return;
        }
        // Pays the total only once every item has been removed.
        TransactionResult result = economy.deposit(player.getUniqueId(), total,
                TransactionType.SHOP_SELL, null, "Sold " + quantity + "x " + item.id());
        if (!result.success()) {
            // Roll back the item removal.
            ItemStack prototype = item.toItemStack(plugin, pdcKey, 1);
            // If the deposit fails, the full quantity is returned as fresh prototype stacks.
            InventoryUtil.giveItems(player.getInventory(), prototype, quantity);
            player.updateInventory();
            messages.send(player, "sell-failed", MessageManager.placeholders("reason", result.message()));
            SoundUtil.error(player, config);
            return;
        }
        player.updateInventory();
        messages.send(player, "sell-success", MessageManager.placeholders(
                "amount", String.valueOf(quantity),
                "item", item.displayNamePlain(),
                "price", money.format(total)));
        SoundUtil.sell(player, config);
    }

    // ------------------------------------------------------------------
    // ADMIN EDITOR
    // ------------------------------------------------------------------
    public void openEditorOverview(Player player) {
        // Fixed at 54 slots whatever the configured menu sizes are, with no paging.
        int size = 54;
        ShopHolder holder = new ShopHolder(ShopHolder.Type.EDITOR, "", shops.configVersion());
        Inventory inv = Bukkit.createInventory(holder, size, messages.deserialize("<dark_gray>Shop Editor"));
        holder.setInventory(inv);

        int i = 0;
        for (ShopCategory cat : shops.categories().values()) {
            // Categories fill slots 0-44 in map order, and any beyond 45 are not shown.
            if (i >= size - 9) break;
            ItemStack icon = ItemBuilder.button(cat.icon(), rawOf(cat.displayName()),
                    List.of("<gray>id: <white>" + cat.id(),
                            "<gray>items: <white>" + shops.itemsInCategory(cat.id()).size()));
            inv.setItem(i++, icon);
        }
        Material closeMat = Material.matchMaterial(config.closeMaterial());
        // The close button always goes in the last slot, 53.
        inv.setItem(size - 1, ItemBuilder.button(closeMat == null ? Material.BARRIER : closeMat, config.closeName()));
        player.openInventory(inv);
    }

    // ------------------------------------------------------------------
    // Cleanup
    // ------------------------------------------------------------------
    public void closeAllShopInventories() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only players whose top inventory is a shop menu are closed; other open inventories
            // are left alone.
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof ShopHolder) {
                player.closeInventory();
            }
        }
        // Sessions are cleared after the loop, so every player loses pending quantity, chat and
        // search state.
        quantitySessions.clear();
        chatInputs.clear();
        searchInputs.clear();
    }

    public void requestSearchInput(Player player) {
        // Either the search permission or the general shop permission is enough.
        if (!player.hasPermission("emporium.shop.search") && !player.hasPermission("emporium.shop")) {
            messages.send(player, "no-permission"); SoundUtil.error(player, config); return;
        }
        // The inventory is closed first so the player can type the query in chat.
        player.closeInventory();
        quantitySessions.remove(player.getUniqueId());
        chatInputs.remove(player.getUniqueId());
        // The deadline is now plus the timeout in milliseconds; a 30 second timeout gives now +
        // 30000.
        searchInputs.put(player.getUniqueId(), new PendingSearch(
                System.currentTimeMillis() + config.chatInputTimeoutSeconds() * 1000L));
        messages.send(player, "search-enter-query",
                Map.of("timeout", String.valueOf(config.chatInputTimeoutSeconds())));
        SoundUtil.click(player, config);
    }

    public void requestChatAmount(Player player, String itemId, Mode mode) {
        // Closes the menu and drops the quantity and search state, leaving the chat amount as the
        // player's only prompt.
        player.closeInventory();
        quantitySessions.remove(player.getUniqueId());
        searchInputs.remove(player.getUniqueId());
        long timeoutMs = config.chatInputTimeoutSeconds() * 1000L;
        chatInputs.put(player.getUniqueId(), new PendingChatInput(itemId, mode,
                System.currentTimeMillis() + timeoutMs));
        // The max shown is the same min of global and item caps used by openQuantityMenu. If the
        // item is gone it falls back to the global cap.
        int max = Math.min(config.maxQuantity(),
                shops.item(itemId).map(ShopItem::maxPurchase).orElse(config.maxQuantity()));
        messages.send(player, "enter-amount",
                Map.of("max", String.valueOf(max), "timeout", String.valueOf(config.chatInputTimeoutSeconds())));
    }
}
