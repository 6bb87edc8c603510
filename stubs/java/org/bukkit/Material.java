// Stand-in for Paper's org.bukkit.Material: only the materials the plugin, its config and the stand-in world use.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

/**
 * Flags: b block, s solid (blocks movement), o occluding (full opaque cube), l liquid, 1 stacks to 1,
 * 6 stacks to 16.
 */
public enum Material {
    AIR("b"), CAVE_AIR("b"), VOID_AIR("b"),
    STONE("bso"), DIRT("bso"), GRASS_BLOCK("bso"), COBBLESTONE("bso"), BEDROCK("bso"), OBSIDIAN("bso"),
    CRYING_OBSIDIAN("bso"), REINFORCED_DEEPSLATE("bso"), MAGMA_BLOCK("bso"), LODESTONE("bso"),
    RESPAWN_ANCHOR("bso"), COMMAND_BLOCK("bso"), CHAIN_COMMAND_BLOCK("bso"), REPEATING_COMMAND_BLOCK("bso"),
    STRUCTURE_BLOCK("bso"), JIGSAW("bso"), BARRIER("bs"), GLASS("bs"), SPAWNER("bs"), OAK_LOG("bso"),
    OAK_PLANKS("bso"), SPRUCE_PLANKS("bso"), BIRCH_PLANKS("bso"), JUNGLE_PLANKS("bso"), ACACIA_PLANKS("bso"),
    DARK_OAK_PLANKS("bso"), MANGROVE_PLANKS("bso"), CHERRY_PLANKS("bso"), BAMBOO_PLANKS("bso"),
    CRIMSON_PLANKS("bso"), WARPED_PLANKS("bso"),
    SAND("bso"), GRAVEL("bso"),
    WATER("bl"), LAVA("bl"), FIRE("b"), SOUL_FIRE("b"), COBWEB("b"), SWEET_BERRY_BUSH("b"), WITHER_ROSE("b"),
    POWDER_SNOW("b"), NETHER_PORTAL("b"), END_PORTAL("b"), END_GATEWAY("bs"), END_PORTAL_FRAME("bs"),
    TORCH("b"), LADDER("b"),
    OAK_DOOR("bs"), SPRUCE_DOOR("bs"), IRON_DOOR("bs"), OAK_TRAPDOOR("bs"), OAK_FENCE_GATE("bs"),
    CHEST("bs"), TRAPPED_CHEST("bs"), HOPPER("bs"), DECORATED_POT("bs"), RED_BED("bs"), WHITE_BED("bs"),
    COMPASS(""), WRITTEN_BOOK("6"), POTION("1"), MILK_BUCKET("1"), POWDER_SNOW_BUCKET("1"), WATER_BUCKET("1"),
    LAVA_BUCKET("1"), BUCKET("6"), ARROW(""), BOW("1"), TRIDENT("1"), TOTEM_OF_UNDYING("1"), SHIELD("1"),
    DIAMOND_SWORD("1"), IRON_SWORD("1"), IRON_HELMET("1"), IRON_CHESTPLATE("1"), IRON_LEGGINGS("1"),
    IRON_BOOTS("1"), BUNDLE("1"), STICK(""), BREAD(""), ROTTEN_FLESH(""), EMERALD(""), GLASS_BOTTLE("");

    private final String flags;

    Material(String flags) {
        this.flags = flags;
    }

    public boolean isBlock() { return flags.contains("b"); }
    /**
     * Only air, liquids and fire are left out, so nether and end portals, end gateway, sweet berry
     * bush and powder snow count as items here, unlike Bukkit.
     */
    public boolean isItem() { return !isAir() && !flags.contains("l") && this != FIRE && this != SOUL_FIRE; }
    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isSolid() { return flags.contains("s"); }
    public boolean isOccluding() { return flags.contains("o"); }
    public boolean isLegacy() { return false; }
    public int getMaxStackSize() { return flags.contains("1") ? 1 : flags.contains("6") ? 16 : 64; }

    public BlockData createBlockData() { return finto.Blocchi.dati(this); }

    /** The material of that name, "minecraft:" prefix allowed; null when unknown. */
    public static Material matchMaterial(String nome) {
        // Only single spaces become underscores and other characters stay, while Bukkit turns each
        // run of whitespace into one and drops other non-word characters.
        String n = nome.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
