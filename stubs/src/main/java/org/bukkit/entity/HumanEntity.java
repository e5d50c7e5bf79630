// Stand-in for the Paper API: an entity with an inventory, that clicks in menus.
package org.bukkit.entity;

public interface HumanEntity {
}
