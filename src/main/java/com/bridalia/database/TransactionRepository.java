/*
 * Writes and pages through the transactions log. Amounts and the balances before and after are
 * stored as plain-string TEXT, like balances. The insert takes a caller-owned connection so it can
 * share a transaction with a balance save. Reads run through the async executor and come back
 * newest first.
 */
package com.bridalia.database;

import com.bridalia.economy.TransactionType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class TransactionRepository {
    private final Database database;

    public TransactionRepository(Database database) {
        this.database = database;
    }

    public CompletableFuture<Void> createTables() {
        return database.runAsync(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS transactions ("
                            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "timestamp INTEGER NOT NULL, "
                            + "player_uuid TEXT NOT NULL, "
                            + "type TEXT NOT NULL, "
                            + "amount TEXT NOT NULL, "
                            + "other_uuid TEXT, "
                            + "reason TEXT NOT NULL, "
                            + "before TEXT NOT NULL, "
                            + "after TEXT NOT NULL)")) {
                ps.execute();
            }
            // The index matches the WHERE and ORDER BY in findByPlayer and countByPlayer, so a
            // player's page can be read in timestamp order.
            try (PreparedStatement idx = conn.prepareStatement(
                    "CREATE INDEX IF NOT EXISTS idx_tx_player_time ON transactions (player_uuid, timestamp DESC)")) {
                idx.execute();
            }
        });
    }

    /**
     * The id in the record is ignored, because the AUTOINCREMENT column assigns it. Nothing is
     * committed here: the caller's transaction decides.
     */
    public void insert(Connection conn, TransactionRecord record) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO transactions (timestamp, player_uuid, type, amount, other_uuid, reason, before, after) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, record.timestamp());
            ps.setString(2, record.playerUuid().toString());
            ps.setString(3, record.type().name());
            ps.setString(4, record.amount().toPlainString());
            // A missing counterparty is stored as SQL NULL, and findByPlayer turns it back into a
            // null UUID.
            ps.setString(5, record.otherUuid() == null ? null : record.otherUuid().toString());
            // The reason column is NOT NULL, so a null reason falls back to the type's
            // prettyName().
            ps.setString(6, record.reason() == null ? record.type().prettyName() : record.reason());
            ps.setString(7, record.before().toPlainString());
            ps.setString(8, record.after().toPlainString());
            ps.executeUpdate();
        }
    }

    public CompletableFuture<List<TransactionRecord>> findByPlayer(UUID player, int limit, int offset) {
        // Clamped like the leaderboard: limit to 1..100 and offset to at least 0. Only these
        // checked integers are concatenated into the SQL.
        final int safeLimit = Math.max(1, Math.min(100, limit));
        final int safeOffset = Math.max(0, offset);
        return database.supplyAsync(conn -> {
            String sql = "SELECT id, timestamp, player_uuid, type, amount, other_uuid, reason, before, after "
                    + "FROM transactions WHERE player_uuid = ? ORDER BY timestamp DESC, id DESC LIMIT "
                    + safeLimit + " OFFSET " + safeOffset;
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, player.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    List<TransactionRecord> out = new ArrayList<>();
                    while (rs.next()) {
                        String other = rs.getString(6);
                        TransactionType type;
                        try {
                            type = TransactionType.valueOf(rs.getString(4));
                        } catch (IllegalArgumentException ex) {
                            // A stored type name with no matching enum constant is read back as
                            // PAY instead of failing the whole page.
                            type = TransactionType.PAY;
                        }
                        out.add(new TransactionRecord(
                                rs.getLong(1),
                                rs.getLong(2),
                                UUID.fromString(rs.getString(3)),
                                type,
                                new BigDecimal(rs.getString(5)),
                                other == null ? null : UUID.fromString(other),
                                rs.getString(7),
                                new BigDecimal(rs.getString(8)),
                                new BigDecimal(rs.getString(9))));
                    }
                    return out;
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public CompletableFuture<Integer> countByPlayer(UUID player) {
        return database.supplyAsync(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM transactions WHERE player_uuid = ?")) {
                ps.setString(1, player.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // COUNT(*) returns a row even when the player has no transactions (value 0).
                    // The fallback of 0 applies only if no row comes back at all.
                    return rs.next() ? rs.getInt(1) : 0;
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

}
