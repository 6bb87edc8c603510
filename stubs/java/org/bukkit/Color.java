// Stand-in for Paper's org.bukkit.Color: an RGB colour.
package org.bukkit;

import java.io.Serializable;

public record Color(int asRGB) implements Serializable {

    public static Color fromRGB(int rgb) { return new Color(rgb & 0xFFFFFF); }

    public static Color fromRGB(int r, int g, int b) { return fromRGB(r << 16 | g << 8 | b); }

    public int getRed() { return asRGB >> 16 & 0xFF; }
    public int getGreen() { return asRGB >> 8 & 0xFF; }
    public int getBlue() { return asRGB & 0xFF; }
}
