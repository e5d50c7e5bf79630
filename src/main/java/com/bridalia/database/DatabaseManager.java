/*
 * Creates the SQLite database and both repositories on one file. Callers must call init() before
 * any other operation, because it connects and then creates the tables. Most methods pass straight
 * through to a repository. The combined save runs on a single connection, so the balance write and
 * the transaction log succeed or fail together.
 */
package com.bridalia.database;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Public façade used by the rest of the plugin. Owns the underlying SQLite
 * connection and the repositories, and exposes async high-level operations
 * (find/save) plus a method for atomic two-statement operations.
 */
public final class DatabaseManager {
    private final SQLiteDatabase database;
    private final PlayerRepository players;
    private final TransactionRepository transactions;
    private final Logger logger;

    public DatabaseManager(File file, Logger logger) {
        this.database = new SQLiteDatabase(file, logger);
        this.players = new PlayerRepository(database);
        this.transactions = new TransactionRepository(database);
        this.logger = logger;
    }

    public void init() throws Exception {
        database.connect();
        // join() blocks until each table exists. The second table is not created until the first
        // is done, and init() returns only after both, so no query can run against a missing
        // table.
        players.createTables().join();
        transactions.createTables().join();
        logger.info("Database initialized.");
    }

    public void shutdown() {
        database.disconnect();
    }

    public boolean isConnected() {
        return database.isConnected();
    }

    public CompletableFuture<Optional<PlayerRecord>> findPlayerAsync(UUID uuid) {
        return players.findByUuid(uuid);
    }

    public CompletableFuture<Void> saveBalanceAsync(UUID uuid, String username, BigDecimal balance) {
        return players.upsert(uuid, username, balance);
    }

    /**
     * Save a balance and append a transaction record on a single connection,
     * inside a transaction.
     */
    public CompletableFuture<Void> saveBalanceAndTransactionAsync(UUID uuid, String username, BigDecimal balance, TransactionRecord record) {
        return database.runAsync(conn -> {
            // Keeps the connection's previous mode so the finally block can put it back.
            boolean previousAutoCommit = conn.getAutoCommit();
            // Turning off auto-commit makes the upsert and the insert one unit. Without this, a
            // failed insert would leave a saved balance with no matching history row.
            conn.setAutoCommit(false);
            try {
                players.upsert(conn, uuid, username, balance);
                transactions.insert(conn, record);
                conn.commit();
            } catch (Exception e) {
                try {
                    conn.rollback();
                } catch (Exception rollbackEx) {
                    logger.warning("Transaction rollback failed: " + rollbackEx.getMessage());
                }
                // Rethrown after the rollback, so runAsync sees the failure and the returned
                // future does not report success.
                throw e;
            } finally {
                try {
                    // Runs on success and on failure alike, so the connection always goes back in
                    // the auto-commit mode it came in with.
                    conn.setAutoCommit(previousAutoCommit);
                } catch (Exception e) {
                    logger.warning("Could not restore autocommit: " + e.getMessage());
                }
            }
        });
    }

    public CompletableFuture<List<TransactionRecord>> findTransactionsAsync(UUID player, int limit, int offset) {
        return transactions.findByPlayer(player, limit, offset);
    }

    public CompletableFuture<Integer> countTransactionsAsync(UUID player) {
        return transactions.countByPlayer(player);
    }

    public CompletableFuture<List<PlayerRecord>> topBalancesAsync(int limit, int offset) {
        return players.topBalances(limit, offset);
    }

    /**
     * Exposes the repositories for callers that need methods this class does not wrap.
     */
    public PlayerRepository playerRepository() { return players; }
    public TransactionRepository transactionRepository() { return transactions; }
}
