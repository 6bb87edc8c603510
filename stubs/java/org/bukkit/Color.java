// Stand-in for Paper's org.bukkit.Color: an RGB colour.
package org.bukkit;

import java.io.Serializable;

public record Color(int asRGB) implements Serializable {

    public static Color fromRGB(int rgb) { return new Color(rgb & 0xFFFFFF); }
}
