/*
 * Immutable value holding one economy transaction, with its amount and the balance before and
 * after it.
 */
package com.bridalia.database;

import com.bridalia.economy.TransactionType;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Record equality compares all nine components, and BigDecimal equals also compares scale, so 1.0
 * differs from 1.00.
 */
public record TransactionRecord(
        long id,
        long timestamp,
        UUID playerUuid,
        TransactionType type,
        BigDecimal amount,
        UUID otherUuid,
        String reason,
        BigDecimal before,
        BigDecimal after
) {}
