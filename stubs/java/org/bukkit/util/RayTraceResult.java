// Stand-in for Paper's org.bukkit.util.RayTraceResult: where a ray hit, and what.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

public record RayTraceResult(Vector getHitPosition, Block getHitBlock, BlockFace getHitBlockFace, Entity getHitEntity) {
}
