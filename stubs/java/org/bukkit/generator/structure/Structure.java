// Stand-in for Paper's org.bukkit.generator.structure.Structure: the kinds of generated structures.
package org.bukkit.generator.structure;

public record Structure(String nome) {
    /**
     * Only villages here; Paper also has MINESHAFT and more.
     */
    public static final Structure VILLAGE_PLAINS = new Structure("village_plains");
    public static final Structure VILLAGE_DESERT = new Structure("village_desert");
    public static final Structure VILLAGE_SAVANNA = new Structure("village_savanna");
    public static final Structure VILLAGE_SNOWY = new Structure("village_snowy");
    public static final Structure VILLAGE_TAIGA = new Structure("village_taiga");
}
