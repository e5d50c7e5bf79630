package com.bridalia.database;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One row of the players table, with both timestamps in epoch milliseconds.
 */
public record PlayerRecord(UUID uuid, String username, BigDecimal balance, long createdAt, long updatedAt) {}
