/*
 * Lists the kinds of balance change, each with a readable label returned by prettyName.
 */
package com.bridalia.economy;

public enum TransactionType {

    PAY,
    SHOP_BUY,
    SHOP_SELL,
    ADMIN_GIVE,
    ADMIN_TAKE,
    ADMIN_SET,
    ADMIN_RESET,
    STARTING_BALANCE;

    public String prettyName() {
        // This switch expression has no default, so adding a constant without a case here fails to
        // compile, which keeps every constant labelled.
        return switch (this) {
            case PAY -> "Payment";
            case SHOP_BUY -> "Shop Purchase";
            case SHOP_SELL -> "Shop Sale";
            case ADMIN_GIVE -> "Admin Deposit";
            case ADMIN_TAKE -> "Admin Withdrawal";
            case ADMIN_SET -> "Admin Set";
            case ADMIN_RESET -> "Admin Reset";
            case STARTING_BALANCE -> "Starting Balance";
        };
    }
}
