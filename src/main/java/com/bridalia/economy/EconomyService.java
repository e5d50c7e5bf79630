package com.bridalia.economy;

import com.bridalia.database.PlayerRecord;
import com.bridalia.database.TransactionRecord;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The public economy API.
 *
 * <p>Synchronous return values reflect <em>in memory</em> state; persistence
 * is queued in the background.
 */
public interface EconomyService {

    /** Returns the cached balance of {@code player}, or the starting balance if none is cached. */
    BigDecimal getBalance(UUID player);

    /** Convenience, not recommended for higher precision amounts. */
    double getBalanceAsDouble(UUID player);

    boolean has(UUID player, BigDecimal amount);

    boolean has(UUID player, double amount);

    TransactionResult deposit(UUID player, BigDecimal amount);

    TransactionResult deposit(UUID player,
                              BigDecimal amount,
                              TransactionType type,
                              UUID relatedPlayer,
                              String description);

    TransactionResult withdraw(UUID player, BigDecimal amount);

    TransactionResult withdraw(UUID player,
                               BigDecimal amount,
                               TransactionType type,
                               UUID relatedPlayer,
                               String description);

    TransactionResult setBalance(UUID player, BigDecimal amount);

    TransactionResult setBalance(UUID player, BigDecimal amount, TransactionType type, String description);

    /**
     * Atomic peer-to-peer transfer.  Validates both balances under the locks
     * of both involved players.
     */
    TransactionResult transfer(UUID from, UUID to, BigDecimal amount);

    BigDecimal getStartingBalance();

    BigDecimal getMaxBalance();

    int getCurrencyDecimals();

    /**
     * Loads a player's balance from the database (or seeds it with the
     * starting balance) and registers them in the in-memory cache.
     */
    CompletableFuture<Void> loadPlayer(UUID uuid, String username);

    CompletableFuture<Void> savePlayer(UUID uuid);

    CompletableFuture<Void> saveAll();

    CompletableFuture<List<TransactionRecord>> getHistory(UUID player,
                                                          int limit,
                                                          int offset);

    CompletableFuture<Integer> countHistory(UUID player);

    CompletableFuture<List<PlayerRecord>> getTopBalances(int limit, int offset);
}
