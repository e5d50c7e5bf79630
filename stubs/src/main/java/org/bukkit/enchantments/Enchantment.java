// Stand-in for the Paper API: the enchantments a shop item can carry, looked up by key or by name.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final Map<String, Enchantment> BY_KEY = new LinkedHashMap<>();

    static {
        for (String key : List.of("protection", "fire_protection", "feather_falling", "respiration", "thorns",
                "sharpness", "smite", "knockback", "fire_aspect", "looting", "sweeping_edge",
                "efficiency", "silk_touch", "unbreaking", "fortune", "power", "punch", "flame", "infinity",
                "luck_of_the_sea", "lure", "mending")) {
            BY_KEY.put(key, new Enchantment(NamespacedKey.minecraft(key)));
        }
    }

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) { this.key = key; }

    public static Enchantment getByKey(NamespacedKey key) {
        // Only the vanilla keys listed above resolve, so a real key such as
        // minecraft:depth_strider gives null in this stub, while Paper finds every enchantment in
        // its registry.
        return key != null && key.namespace().equals("minecraft") ? BY_KEY.get(key.key()) : null;
    }

    public static Enchantment getByName(String name) {
        return BY_KEY.get(name.toLowerCase(Locale.ROOT));
    }

    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return key.toString(); }
}
