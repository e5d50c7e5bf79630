/*
 * Turns player-typed money amounts and item quantities into bounded values, and computes rounded
 * totals from a unit price. Both parsers return an empty Optional for any rejected input instead
 * of throwing. totalPrice is also used by the transaction validator to price buys and sells.
 */
package com.bridalia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;

public final class NumberUtil {

    private NumberUtil() {}

    /**
     * Pairs a parsed value with an error message, and counts as valid when the error is null.
     */
    public record ParsedAmount(BigDecimal value, String error) {
        public boolean valid() { return error == null; }
    }

    public static Optional<BigDecimal> parseMoney(String raw, int maxDecimals, BigDecimal maxValue) {
        if (raw == null) return Optional.empty();
        // Commas are removed, so "1,250.5" becomes "1250.5". The 32-character cap limits the work
        // done in the BigDecimal constructor.
        String trimmed = raw.trim().replace(",", "");
        if (trimmed.isEmpty() || trimmed.length() > 32) return Optional.empty();
        // Only plain unsigned decimals pass, so "-5", "1e3" and ".5" are all rejected.
        if (!trimmed.matches("[0-9]+(\\.[0-9]+)?")) return Optional.empty();
        BigDecimal value;
        try {
            value = new BigDecimal(trimmed);
        } catch (NumberFormatException ex) {
            return Optional.empty();
        }
        if (value.compareTo(BigDecimal.ZERO) <= 0) return Optional.empty();
        // Up to four digits beyond maxDecimals are allowed before rounding. With maxDecimals 2,
        // "1.234567" rounds to 1.23, but "1.2345678" is rejected.
        if (value.scale() > maxDecimals + 4) return Optional.empty();
        BigDecimal scaled;
        try {
            scaled = value.setScale(maxDecimals, RoundingMode.HALF_UP);
        } catch (ArithmeticException ex) {
            return Optional.empty();
        }
        // Rounding can reach zero: "0.004" at 2 decimals becomes 0.00 and is rejected.
        if (scaled.compareTo(BigDecimal.ZERO) <= 0) return Optional.empty();
        if (maxValue != null && scaled.compareTo(maxValue) > 0) return Optional.empty();
        if (scaled.precision() > 30) return Optional.empty();
        return Optional.of(scaled);
    }

    public static Optional<Integer> parseQuantity(String raw, int maxQuantity) {
        if (raw == null) return Optional.empty();
        String trimmed = raw.trim();
        if (!trimmed.matches("[0-9]+")) return Optional.empty();
        // The limit is seven digits, at most 9,999,999, so parseInt cannot overflow.
        if (trimmed.length() > 7) return Optional.empty();
        int value;
        try {
            value = Integer.parseInt(trimmed);
        } catch (NumberFormatException ex) {
            return Optional.empty();
        }
        if (value < 1 || value > maxQuantity) return Optional.empty();
        return Optional.of(value);
    }

    public static BigDecimal totalPrice(BigDecimal unitPrice, int quantity, int maxDecimals) {
        // A null price or a non-positive quantity yields zero at the requested scale.
        if (unitPrice == null || quantity <= 0) return BigDecimal.ZERO.setScale(maxDecimals, RoundingMode.HALF_UP);
        BigDecimal qty = BigDecimal.valueOf(quantity);
        // The unit price is widened to 10 decimals and rounded only once, at the end. For example,
        // 0.333 × 3 = 0.999 becomes 1.00 at 2 decimals.
        BigDecimal unit = unitPrice.setScale(10, RoundingMode.HALF_UP);
        BigDecimal total = unit.multiply(qty);
        return total.setScale(maxDecimals, RoundingMode.HALF_UP);
    }
}
