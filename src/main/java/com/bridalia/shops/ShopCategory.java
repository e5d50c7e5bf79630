/*
 * Holds a fixed shop category: an id, a MiniMessage-formatted name and description, an icon
 * material and a slot number. The name is parsed into an Adventure component on each call, falling
 * back to the id if parsing throws. The plain-text variants drop anything between angle brackets.
 */
package com.bridalia.shops;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;

public final class ShopCategory {
    private final String id;
    private final String displayNameRaw;
    private final String description;
    private final Material icon;
    private final int slot;

    public ShopCategory(String id, String displayNameRaw, Material icon, int slot) {
        this(id, displayNameRaw, "", icon, slot);
    }

    public ShopCategory(String id, String displayNameRaw, String description, Material icon, int slot) {
        this.id = id;
        this.displayNameRaw = displayNameRaw;
        // A null description is stored as empty, so descriptionPlain can call replaceAll without a
        // null check.
        this.description = description == null ? "" : description;
        this.icon = icon;
        this.slot = slot;
    }

    public String id() { return id; }
    public Material icon() { return icon; }
    public int slot() { return slot; }

    public Component displayName() {
        try {
            return MiniMessage.miniMessage().deserialize(displayNameRaw);
        } catch (Exception ex) {
            return Component.text(id);
        }
    }

    public String displayNamePlain() {
        // For example, "<gold>Tools</gold>" becomes "Tools". A null raw name yields the id
        // instead.
        return displayNameRaw == null ? id : displayNameRaw.replaceAll("<[^>]*>", "");
    }

    public String description() { return description; }

    public String descriptionPlain() {
        return description.replaceAll("<[^>]*>", "");
    }

    public String displayNameRaw() { return displayNameRaw; }
}
