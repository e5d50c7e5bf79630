/*
 * Answers PlaceholderAPI requests under the "emporium" identifier with a player's balance, either
 * raw or formatted, plus the top balance and the player's leaderboard rank. All values come from
 * EconomyService, and the two leaderboard placeholders wait for its asynchronous result before
 * answering.
 */
package com.bridalia.hooks;

import com.bridalia.database.PlayerRecord;
import com.bridalia.economy.EconomyService;
import com.bridalia.util.MoneyFormatter;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public final class PlaceholderHook extends PlaceholderExpansion {
    private final Plugin plugin;
    private final EconomyService economy;
    private final MoneyFormatter money;

    public PlaceholderHook(Plugin plugin, EconomyService economy, MoneyFormatter money) {
        this.plugin = plugin;
        this.economy = economy;
        this.money = money;
    }

    @Override
    public String getIdentifier() {
        return "emporium";
    }

    @Override
    public String getAuthor() {
        return "Emporium";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // A missing player or parameter gives an empty string, not null, so the placeholder is
        // replaced with nothing.
        if (player == null || params == null) {
            return "";
        }
        // Matching ignores case, so "Balance" and "BALANCE" give the same result.
        return switch (params.toLowerCase()) {
            case "balance" -> economy.getBalance(player.getUniqueId()).toPlainString();
            case "balance_formatted" -> money.format(economy.getBalance(player.getUniqueId()));
            case "baltop" -> {
                try {
                    // join() blocks the requesting thread until the lookup finishes; any failure,
                    // including an exceptionally completed future, is caught and shown as "0".
                    List<PlayerRecord> top = economy.getTopBalances(1, 0).join();
                    yield top.isEmpty() ? "0" : top.get(0).balance().toPlainString();
                } catch (Exception ex) {
                    yield "0";
                }
            }
            case "baltop_position" -> {
                try {
                    // The rank is found only within the 100 records fetched here, so a player
                    // ranked lower than that, or a failed lookup, shows "-"; the top record gives
                    // "1".
                    List<PlayerRecord> top = economy.getTopBalances(100, 0).join();
                    for (int i = 0; i < top.size(); i++) {
                        if (top.get(i).uuid().equals(player.getUniqueId())) {
                            yield String.valueOf(i + 1);
                        }
                    }
                    yield "-";
                } catch (Exception ex) {
                    yield "-";
                }
            }
            // Returning null tells PlaceholderAPI the placeholder is unknown, so the text is left
            // as typed.
            default -> null;
        };
    }
}
