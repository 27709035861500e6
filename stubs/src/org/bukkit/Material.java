// Stand-in for Paper's org.bukkit.Material: the materials SKKoth's files and tries use.
package org.bukkit;

import java.util.Locale;

/**
 * Only these constants exist here, so matchMaterial returns null for any other name that Paper
 * would recognise.
 */
public enum Material {
    AIR(false, false, 0), WATER(false, false, 0), STONE(true, true, 64), GRASS_BLOCK(true, true, 64),
    DIRT(true, true, 64), SAND(true, true, 64), OAK_PLANKS(true, true, 64), GLASS(true, true, 64),
    BEDROCK(true, true, 64), CHEST(true, true, 64), BEACON(true, true, 64), BARRIER(true, true, 64),
    GRAY_STAINED_GLASS_PANE(true, true, 64), BLACK_STAINED_GLASS_PANE(true, true, 64),
    BLAZE_ROD(true, false, 64), DIAMOND(true, false, 64), EMERALD(true, false, 64),
    GOLD_INGOT(true, false, 64), IRON_INGOT(true, false, 64), NETHER_STAR(true, false, 64),
    ENDER_PEARL(true, false, 16), DIAMOND_SWORD(true, false, 1), CLOCK(true, false, 64),
    BOOK(true, false, 64), PAPER(true, false, 64);

    private final boolean item;
    private final boolean solid;
    private final int maxStack;

    Material(boolean item, boolean solid, int maxStack) {
        this.item = item;
        this.solid = solid;
        this.maxStack = maxStack;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return solid;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    /** The material by name, "minecraft:" and case ignored; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
