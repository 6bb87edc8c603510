// Stand-in for Paper's org.bukkit.Tag: the two material tags the plugin reads.
package org.bukkit;

public interface Tag<T> {
    Tag<Material> CLIMBABLE = m -> m == Material.LADDER;
    Tag<Material> BEDS = m -> m.name().endsWith("_BED");

    boolean isTagged(T item);
}
