// Stand-in for Paper's org.bukkit.generator.structure.GeneratedStructure: a structure placed in a world.
package org.bukkit.generator.structure;

import java.util.Collection;
import org.bukkit.util.BoundingBox;

public record GeneratedStructure(Structure getStructure, BoundingBox getBoundingBox, Collection<StructurePiece> getPieces) {
}
