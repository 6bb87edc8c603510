// Stand-in for Paper's org.bukkit.entity.IronGolem.
package org.bukkit.entity;

/**
 * Extends Mob directly; Paper's extends Golem.
 */
public interface IronGolem extends Mob {
    boolean isPlayerCreated();

    java.util.UUID getSummoner();

    void setSummoner(java.util.UUID summoner);
}
