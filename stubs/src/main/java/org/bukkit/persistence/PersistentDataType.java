// Stand-in for the Paper API: the kind of a value kept in an item's persistent data.
package org.bukkit.persistence;

/**
 * Only STRING here, unlike Paper.
 */
public final class PersistentDataType<Z> {
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);

    private final Class<Z> type;

    private PersistentDataType(Class<Z> type) { this.type = type; }

    Z cast(Object value) { return type.isInstance(value) ? type.cast(value) : null; }
}
