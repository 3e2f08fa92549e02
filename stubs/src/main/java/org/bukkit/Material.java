// Stand-in for the Bukkit API's Material: a part of the game's items, and a few blocks that are no item.
package org.bukkit;

import java.util.Locale;

public enum Material {
    WATER(false), LAVA(false), FIRE(false), PISTON_HEAD(false),
    STONE, GRANITE, DIORITE, ANDESITE, GRASS_BLOCK, DIRT, COARSE_DIRT, PODZOL, COBBLESTONE,
    OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, OAK_SAPLING, BEDROCK, SAND, RED_SAND, GRAVEL,
    COAL_ORE, IRON_ORE, GOLD_ORE, DIAMOND_ORE, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, OAK_LEAVES,
    GLASS, SANDSTONE, WHITE_WOOL, BRICKS, TNT, BOOKSHELF, OBSIDIAN, TORCH, CHEST, CRAFTING_TABLE,
    FURNACE, LADDER, CACTUS, CLAY, PUMPKIN, MELON, NETHERRACK, GLOWSTONE, COAL, IRON_INGOT,
    GOLD_INGOT, DIAMOND, DIAMOND_SWORD, DIAMOND_PICKAXE, EMERALD, STICK, BOWL, STRING, FEATHER,
    WHEAT, BREAD, APPLE, BUCKET, WATER_BUCKET, LAVA_BUCKET, SNOWBALL, LEATHER, PAPER, BOOK,
    EGG, BONE, SUGAR, COOKIE, ARROW, BOW;

    private final boolean item;

    Material() {
        this(true);
    }

    Material(final boolean item) {
        this.item = item;
    }

    public boolean isItem() {
        return item;
    }

    /** Finds a material by its name in any case, spaces for underscores; null when none has it. */
    public static Material matchMaterial(final String name) {
        // Bukkit also drops a minecraft: prefix and non-word characters; this stub does not.
        final String wanted = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        for (final Material material : values()) {
            if (material.name().equals(wanted)) {
                return material;
            }
        }
        return null;
    }
}
