// Stand-in for the Paper API: the materials that Emporium and its starter shop name, with their stack sizes.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    STONE, COBBLESTONE, DIRT, SAND, GLASS, OAK_LOG, OAK_PLANKS, BRICKS, CHEST, TORCH,
    COAL, IRON_INGOT, GOLD_INGOT, GOLD_NUGGET, DIAMOND, EMERALD, REDSTONE, LAPIS_LAZULI, NETHERITE_INGOT,
    WHEAT, BREAD, APPLE, CARROT, POTATO, COOKED_BEEF, SUGAR_CANE, PUMPKIN, MELON_SLICE,
    EGG(16), ENDER_PEARL(16), SNOWBALL(16),
    STRING, BONE, GUNPOWDER, ROTTEN_FLESH, LEATHER, FEATHER, SLIME_BALL, BLAZE_ROD,
    DIAMOND_SWORD(1), DIAMOND_PICKAXE(1), IRON_SWORD(1), IRON_PICKAXE(1), BOW(1), FISHING_ROD(1), SHIELD(1),
    ARROW, PAPER, BOOK, COMPASS, BARRIER, NETHER_STAR, OAK_BUTTON,
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    RED_CONCRETE, RED_CONCRETE_POWDER, GREEN_CONCRETE, GREEN_CONCRETE_POWDER, RED_WOOL, GREEN_WOOL;

    private final int maxStackSize;

    Material() { this(64); }
    Material(int maxStackSize) { this.maxStackSize = maxStackSize; }

    public int getMaxStackSize() { return maxStackSize; }
    public boolean isAir() { return this == AIR; }
    public boolean isItem() { return !isAir(); }

    /** The material of that name, with or without the minecraft: prefix, in any case; null when none. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
