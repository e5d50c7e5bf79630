/*
 * Checks a proposed buy or sell against the price, quantity, balance and inventory rules, and
 * reports the first rule that fails. The checks run in a fixed order and stop at the first
 * failure, so a buyer who lacks both funds and space is told only about funds. Both methods price
 * the trade with NumberUtil.totalPrice at the given decimals, so the comparisons use the rounded
 * total.
 */
package com.bridalia.util;

import java.math.BigDecimal;

public final class ShopTransactionValidator {

    private ShopTransactionValidator() {}

    public enum Failure {
        INVALID_QUANTITY,
        QUANTITY_TOO_HIGH,
        NOT_BUYABLE,
        NOT_SELLABLE,
        INSUFFICIENT_FUNDS,
        INSUFFICIENT_ITEMS,
        INVENTORY_FULL,
        INVALID_PRICE,
        EXCEEDS_MAX_BALANCE
    }

    /**
     * A success has ok set to true, a null failure and the detail "OK". A failure carries a
     * Failure constant and a fixed English message.
     */
    public record ValidationResult(boolean ok, Failure failure, String detail) {
        public static ValidationResult success() {
            return new ValidationResult(true, null, "OK");
        }

        public static ValidationResult fail(Failure failure, String detail) {
            return new ValidationResult(false, failure, detail);
        }
    }

    public static ValidationResult validateBuy(
        BigDecimal buyPrice,
        int quantity,
        int maxQuantity,
        BigDecimal playerBalance,
        int decimals,
        BigDecimal maxBalance,
        boolean hasSpace
    ) {
        // A null or non-positive price is checked before the quantity, so an item that cannot be
        // bought reports that reason first.
        if (buyPrice == null || buyPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return ValidationResult.fail(Failure.NOT_BUYABLE, "Item is not buyable.");
        }
        if (quantity < 1) return ValidationResult.fail(Failure.INVALID_QUANTITY, "Quantity must be >= 1.");
        if (quantity > maxQuantity) return ValidationResult.fail(Failure.QUANTITY_TOO_HIGH, "Quantity exceeds maximum.");
        BigDecimal total = NumberUtil.totalPrice(buyPrice, quantity, decimals);
        // Very small prices can round to zero: 0.001 × 1 at 2 decimals is 0.00, which is reported
        // as INVALID_PRICE.
        if (total.compareTo(BigDecimal.ZERO) <= 0) return ValidationResult.fail(Failure.INVALID_PRICE, "Invalid total price.");
        // A balance equal to the total passes; playerBalance must be non-null when this line is
        // reached.
        if (playerBalance.compareTo(total) < 0) return ValidationResult.fail(Failure.INSUFFICIENT_FUNDS, "Insufficient funds.");
        // Inventory space is checked only after the funds have passed.
        if (!hasSpace) return ValidationResult.fail(Failure.INVENTORY_FULL, "No inventory space.");
        return ValidationResult.success();
    }

    public static ValidationResult validateSell(
        BigDecimal sellPrice,
        int quantity,
        int maxQuantity,
        int inventoryCount,
        BigDecimal playerBalance,
        BigDecimal maxBalance,
        int decimals
    ) {
        if (sellPrice == null || sellPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return ValidationResult.fail(Failure.NOT_SELLABLE, "Item is not sellable.");
        }
        if (quantity < 1) return ValidationResult.fail(Failure.INVALID_QUANTITY, "Quantity must be >= 1.");
        if (quantity > maxQuantity) return ValidationResult.fail(Failure.QUANTITY_TOO_HIGH, "Quantity exceeds maximum.");
        // Ownership is checked before any pricing, so a count of 5 against a quantity of 6 fails
        // here.
        if (inventoryCount < quantity) return ValidationResult.fail(Failure.INSUFFICIENT_ITEMS, "Not enough items.");
        BigDecimal total = NumberUtil.totalPrice(sellPrice, quantity, decimals);
        BigDecimal newBalance = playerBalance.add(total);
        // A new balance exactly equal to maxBalance passes, and anything above it fails; both
        // balances must be non-null here.
        if (newBalance.compareTo(maxBalance) > 0) return ValidationResult.fail(Failure.EXCEEDS_MAX_BALANCE, "Would exceed max balance.");
        return ValidationResult.success();
    }
}
