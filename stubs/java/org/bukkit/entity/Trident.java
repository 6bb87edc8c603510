// Stand-in for Paper's org.bukkit.entity.Trident.
package org.bukkit.entity;

public interface Trident extends AbstractArrow {
}
