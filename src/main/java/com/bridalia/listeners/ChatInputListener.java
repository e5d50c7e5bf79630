/*
 * Captures chat messages typed in answer to two GUI prompts, a shop search and a custom quantity,
 * and routes them back into GuiManager. The pending prompts live in GuiManager's per-player maps,
 * and each one is removed here once it is used, cancelled, expired or no longer valid. Because the
 * chat event fires off the main thread, every reply and menu reopen is scheduled onto the server
 * thread and checks that the player is still online. Quitting clears all of a player's pending
 * state.
 */
package com.bridalia.listeners;

import com.bridalia.config.ConfigManager;
import com.bridalia.config.MessageManager;
import com.bridalia.gui.GuiManager;
import com.bridalia.shops.ShopItem;
import com.bridalia.shops.ShopManager;
import com.bridalia.util.NumberUtil;
import com.bridalia.util.SoundUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class ChatInputListener implements Listener {
    private final Plugin plugin;
    private final GuiManager gui;
    private final ShopManager shops;
    private final ConfigManager config;
    private final MessageManager messages;

    public ChatInputListener(Plugin plugin, GuiManager gui, ShopManager shops, ConfigManager config,
                             MessageManager messages) {
        this.plugin = plugin;
        this.gui = gui;
        this.shops = shops;
        this.config = config;
        this.messages = messages;
    }

    /**
     * HIGHEST priority runs after lower-priority listeners, so the cancellation made here is the
     * last word for messages answering a prompt.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // ── Search input ────────────────────────────────────────────────────
        GuiManager.PendingSearch search = gui.searchInputs().get(uuid);
        if (search != null) {
            // Cancelling stops the typed answer from being broadcast as normal chat.
            event.setCancelled(true);
            String raw = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
            // Typing "cancel" (any case), sending a blank message, or answering after the deadline
            // all end the search and go back to the main menu.
            if (raw.equalsIgnoreCase("cancel") || raw.isEmpty()
                    || System.currentTimeMillis() > search.expiresAt()) {
                gui.searchInputs().remove(uuid);
                // The scheduled task runs later on the main thread, and the player may have left
                // by then, hence the isOnline check.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        messages.send(player, "search-cancelled");
                        gui.openMainMenu(player);
                    }
                });
                return;
            }
            // Cap the query at 64 characters.
            String query = raw.length() > 64 ? raw.substring(0, 64) : raw;
            // The entry is removed before scheduling, so the player's next message is treated as
            // ordinary chat.
            gui.searchInputs().remove(uuid);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    gui.openSearchResults(player, query, 0);
                }
            });
            return;
        }

        GuiManager.PendingChatInput pending = gui.chatInputs().get(uuid);
        if (pending == null) {
            return;
        }

        event.setCancelled(true);
        String raw = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // Cancel is checked before expiry, so typing "cancel" even after the deadline reopens the
        // quantity menu with an amount of 1, not closing the inventory.
        if (raw.equalsIgnoreCase("cancel")) {
            gui.chatInputs().remove(uuid);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    messages.send(player, "amount-cancelled");
                    SoundUtil.click(player, config);
                    gui.openQuantityMenu(player, pending.itemId(), pending.mode(), 1);
                }
            });
            return;
        }
        if (System.currentTimeMillis() > pending.expiresAt()) {
            gui.chatInputs().remove(uuid);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    messages.send(player, "amount-cancelled");
                    player.closeInventory();
                }
            });
            return;
        }

        // The item may have been removed from the shop while the prompt was open, in which case
        // the prompt is dropped and the inventory closed.
        Optional<ShopItem> itemOpt = shops.item(pending.itemId());
        if (itemOpt.isEmpty()) {
            gui.chatInputs().remove(uuid);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    messages.send(player, "shop-item-not-found");
                    player.closeInventory();
                }
            });
            return;
        }
        ShopItem item = itemOpt.get();
        // The limit is the smaller of the global and per-item caps; for example, a global cap of
        // 64 and an item cap of 10 gives 10.
        int max = Math.min(config.maxQuantity(), item.maxPurchase());
        Optional<Integer> parsed = NumberUtil.parseQuantity(raw, max);
        // The pending entry is left in place on a bad value, so the player can retry until it
        // expires.
        if (parsed.isEmpty()) {
            // Keep the chat input pending: send an invalid-amount chat message and
            // alert. Do NOT reopen any inventory GUI from an async chat thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    messages.send(player, "amount-invalid",
                            Map.of("max", String.valueOf(max)));
                    SoundUtil.error(player, config);
                }
            });
            return;
        }

        int amount = parsed.get();
        // A valid amount ends the prompt and reopens the quantity menu preset to that amount for
        // the same item and mode.
        gui.chatInputs().remove(uuid);
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            gui.openQuantityMenu(player, item.id(), pending.mode(), amount);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // All three per-player maps are cleared, so nothing is left pending if the player rejoins
        // later.
        gui.chatInputs().remove(event.getPlayer().getUniqueId());
        gui.quantitySessions().remove(event.getPlayer().getUniqueId());
        gui.searchInputs().remove(event.getPlayer().getUniqueId());
    }

}
