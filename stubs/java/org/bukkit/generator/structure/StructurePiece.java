// Stand-in for Paper's org.bukkit.generator.structure.StructurePiece: one piece of a structure, as a box.
package org.bukkit.generator.structure;

import org.bukkit.util.BoundingBox;

public record StructurePiece(BoundingBox getBoundingBox) {
}
