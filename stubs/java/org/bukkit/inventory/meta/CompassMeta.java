// Stand-in for Paper's org.bukkit.inventory.meta.CompassMeta: a compass pointing at a lodestone spot.
package org.bukkit.inventory.meta;

import org.bukkit.Location;

public interface CompassMeta extends ItemMeta {
    Location getLodestone();

    void setLodestone(Location l);

    void setLodestoneTracked(boolean tracked);
}
