// Stand-in for Paper's org.bukkit.block.data.type.Door.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;

/**
 * Paper also has hinge methods.
 */
public interface Door extends Bisected, Directional, Openable {
}
