// Stand-in for Paper's org.bukkit.entity.ItemFrame.
package org.bukkit.entity;

public interface ItemFrame extends Entity {
}
