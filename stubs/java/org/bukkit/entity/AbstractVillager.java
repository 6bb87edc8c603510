// Stand-in for Paper's org.bukkit.entity.AbstractVillager.
package org.bukkit.entity;

public interface AbstractVillager extends Ageable {
}
