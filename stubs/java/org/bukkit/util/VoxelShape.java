// Stand-in for Paper's org.bukkit.util.VoxelShape: a block's collision boxes, relative to the block.
package org.bukkit.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class VoxelShape {
    private final List<BoundingBox> boxes;

    public VoxelShape(List<BoundingBox> boxes) { this.boxes = boxes; }

    public Collection<BoundingBox> getBoundingBoxes() {
        List<BoundingBox> l = new ArrayList<>();
        for (BoundingBox b : boxes) l.add(b.clone());
        return l;
    }
}
