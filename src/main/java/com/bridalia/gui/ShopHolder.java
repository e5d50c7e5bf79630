/*
 * Marks a custom inventory with the kind of shop screen it shows, a reference string and a config
 * version number, so inventory events can tell which screen they belong to.
 */
package com.bridalia.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ShopHolder implements InventoryHolder {
    public enum Type {MAIN, CATEGORY, QUANTITY, SEARCH, EDITOR}

    private final Type type;
    private final String refId;
    private final long configVersion;
    private Inventory inventory;

    public ShopHolder(Type type, String refId, long configVersion) {
        this.type = type;
        // A null reference is stored as an empty string, so refId() never returns null.
        this.refId = refId == null ? "" : refId;
        this.configVersion = configVersion;
    }

    public Type type() {
        return type;
    }

    public String refId() {
        return refId;
    }

    public long configVersion() {
        return configVersion;
    }

    /**
     * The holder is built before its inventory, so this must be called after the inventory is
     * created, or getInventory() returns null.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
