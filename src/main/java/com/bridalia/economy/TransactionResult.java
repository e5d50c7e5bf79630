/*
 * Immutable outcome of a balance operation, carrying a success flag, a status, the resulting
 * balance and a message. The compact constructor rejects a null status, balance or message, but it
 * does not tie the flag to the status; the two factories keep them aligned.
 */
package com.bridalia.economy;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Result of any economy transaction, returned synchronously from
 * in-memory balance operations.
 */
public record TransactionResult(
        boolean success,
        Status status,
        BigDecimal balanceAfter,
        String message
) {

    public enum Status {
        SUCCESS,
        INSUFFICIENT_FUNDS,
        INVALID_AMOUNT,
        EXCEEDS_MAX_BALANCE,
        SAME_PLAYER,
        PLAYER_NOT_FOUND,
        DATABASE_ERROR
    }

    public TransactionResult {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(balanceAfter, "balanceAfter");
        Objects.requireNonNull(message, "message");
    }

    public static TransactionResult success(BigDecimal balanceAfter, String message) {
        return new TransactionResult(true, Status.SUCCESS, balanceAfter, message);
    }

    /**
     * The balance is required even on failure, because the constructor rejects null.
     */
    public static TransactionResult failure(Status status, BigDecimal balanceAfter, String message) {
        return new TransactionResult(false, status, balanceAfter, message);
    }
}
