/*
 * Works on the players table through the Database executor. Balances are stored as TEXT in
 * BigDecimal plain-string form and parsed back with new BigDecimal, so no precision is lost.
 * Writes use update-then-insert: an UPDATE runs first, and an INSERT follows only when no row
 * matched. There are two copies of the write: an async one on its own connection task, and a
 * synchronous one for a caller that already holds an open transaction.
 */
package com.bridalia.database;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Reads and writes the players table.
 */
public final class PlayerRepository {
    private final Database database;

    public PlayerRepository(Database database) {
        this.database = database;
    }

    public CompletableFuture<Void> createTables() {
        return database.runAsync(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS players ("
                            + "uuid TEXT PRIMARY KEY, "
                            + "username TEXT NOT NULL, "
                            + "balance TEXT NOT NULL, "
                            + "created_at INTEGER NOT NULL, "
                            + "updated_at INTEGER NOT NULL)")) {
                ps.execute();
            }
        });
    }

    public CompletableFuture<Optional<PlayerRecord>> findByUuid(UUID uuid) {
        return database.supplyAsync(conn -> {
            // A Function cannot throw checked exceptions, so SQLException is wrapped in
            // RuntimeException below, and the future completes exceptionally.
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT uuid, username, balance, created_at, updated_at FROM players WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(new PlayerRecord(
                                UUID.fromString(rs.getString(1)),
                                rs.getString(2),
                                new BigDecimal(rs.getString(3)),
                                rs.getLong(4),
                                rs.getLong(5)));
                    }
                    return Optional.<PlayerRecord>empty();
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public CompletableFuture<Void> upsert(UUID uuid, String username, BigDecimal balance) {
        return database.runAsync(conn -> {
            long now = System.currentTimeMillis();
            // toPlainString avoids exponent notation: a BigDecimal of 1E+3 is stored as "1000",
            // which the reads can parse and the ranking cast can order.
            String bal = balance.toPlainString();
            // A null name becomes "Unknown", which satisfies the NOT NULL column.
            String safeName = username == null ? "Unknown" : username;
            try (PreparedStatement update = conn.prepareStatement(
                    "UPDATE players SET username = ?, balance = ?, updated_at = ? WHERE uuid = ?")) {
                update.setString(1, safeName);
                update.setString(2, bal);
                update.setLong(3, now);
                update.setString(4, uuid.toString());
                // A changed row count above zero means the player already existed, so the insert,
                // and with it created_at, is skipped.
                if (update.executeUpdate() > 0) return;
            }
            try (PreparedStatement insert = conn.prepareStatement(
                    "INSERT INTO players (uuid, username, balance, created_at, updated_at) VALUES (?, ?, ?, ?, ?)")) {
                insert.setString(1, uuid.toString());
                insert.setString(2, safeName);
                insert.setString(3, bal);
                insert.setLong(4, now);
                insert.setLong(5, now);
                insert.executeUpdate();
            }
        });
    }

    /**
     * Synchronous version of {@link #upsert(UUID, String, BigDecimal)} that
     * runs inside an already-open transaction (the caller owns the connection
     * and the commit/rollback). Used by {@link DatabaseManager} to atomically
     * save a balance + transaction record together.
     */
    public void upsert(Connection conn, UUID uuid, String username, BigDecimal balance) throws SQLException {
        long now = System.currentTimeMillis();
        try (PreparedStatement update = conn.prepareStatement(
                "UPDATE players SET username = ?, balance = ?, updated_at = ? WHERE uuid = ?")) {
            update.setString(1, username == null ? "Unknown" : username);
            update.setString(2, balance.toPlainString());
            update.setLong(3, now);
            update.setString(4, uuid.toString());
            if (update.executeUpdate() > 0) return;
        }
        try (PreparedStatement insert = conn.prepareStatement(
                "INSERT INTO players (uuid, username, balance, created_at, updated_at) VALUES (?, ?, ?, ?, ?)")) {
            insert.setString(1, uuid.toString());
            insert.setString(2, username == null ? "Unknown" : username);
            insert.setString(3, balance.toPlainString());
            insert.setLong(4, now);
            insert.setLong(5, now);
            insert.executeUpdate();
        }
    }

    public CompletableFuture<List<PlayerRecord>> topBalances(int limit, int offset) {
        // Both paging values are clamped before they are put into the SQL text: a limit of 0
        // becomes 1, 500 becomes 100, and an offset of -5 becomes 0.
        final int safeLimit = Math.max(1, Math.min(100, limit));
        final int safeOffset = Math.max(0, offset);
        return database.supplyAsync(conn -> {
            String sql = "SELECT uuid, username, balance, created_at, updated_at FROM players "
                    + "ORDER BY CAST(balance AS NUMERIC) DESC LIMIT " + safeLimit + " OFFSET " + safeOffset;
            try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                List<PlayerRecord> out = new ArrayList<>();
                while (rs.next()) {
                    out.add(new PlayerRecord(
                            UUID.fromString(rs.getString(1)),
                            rs.getString(2),
                            new BigDecimal(rs.getString(3)),
                            rs.getLong(4),
                            rs.getLong(5)));
                }
                return out;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
