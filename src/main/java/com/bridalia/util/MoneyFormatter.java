/*
 * Turns an amount into display text: it rounds half-up to the configured decimals, groups the
 * whole part in threes, and fills the configured template.
 */
package com.bridalia.util;

import com.bridalia.config.ConfigManager;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats amounts with the currency settings: decimals, separators, and
 * {@code currency.format} with {@code {symbol}}, {@code {amount}} and {@code {name}}.
 */
public final class MoneyFormatter {
    private final ConfigManager config;

    public MoneyFormatter(ConfigManager config) {
        this.config = config;
    }

    public String format(BigDecimal amount) {
        BigDecimal scaled = amount.setScale(config.currencyDecimals(), RoundingMode.HALF_UP);
        String[] parts = scaled.abs().toPlainString().split("\\.");
        StringBuilder number = new StringBuilder(parts[0]);
        // With "," and "." as separators at 2 decimals, -1234567.891 becomes 1234567.89, is
        // grouped to 1,234,567, gains .89 and finally its sign: -1,234,567.89.
        for (int i = number.length() - 3; i > 0; i -= 3) {
            number.insert(i, config.thousandsSeparator());
        }
        if (parts.length > 1) number.append(config.decimalSeparator()).append(parts[1]);
        if (scaled.signum() < 0) number.insert(0, '-');
        // The singular name is used only when the rounded value is exactly one: at 2 decimals,
        // both 1 and 0.999 (which rounds to 1.00) qualify.
        String name = scaled.compareTo(BigDecimal.ONE) == 0 ? config.currencyName() : config.currencyNamePlural();
        return config.currencyFormat()
                .replace("{symbol}", config.currencySymbol())
                .replace("{amount}", number)
                .replace("{name}", name);
    }
}
