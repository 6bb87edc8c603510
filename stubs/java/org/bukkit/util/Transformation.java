// Stand-in for Paper's org.bukkit.util.Transformation: a display entity's translation, rotations and scale.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public record Transformation(Vector3f getTranslation, AxisAngle4f getLeftRotation, Vector3f getScale,
                             AxisAngle4f getRightRotation) {
}
