// Stand-in for the Bukkit API type org.bukkit.Material (only the members NexCore uses).
package org.bukkit;

import java.util.Locale;

/**
 * Only the constants declared here exist, so valueOf, values() and matchMaterial know none of
 * Bukkit's other materials.
 */
public enum Material {
    AIR(Kind.AIR),
    STONE(Kind.SOLID),
    GRASS_BLOCK(Kind.SOLID),
    DIRT(Kind.SOLID),
    OAK_LOG(Kind.SOLID),
    BEDROCK(Kind.SOLID),
    PACKED_ICE(Kind.SOLID),
    BOOKSHELF(Kind.SOLID),
    GOLD_BLOCK(Kind.SOLID),
    EMERALD_BLOCK(Kind.SOLID),
    REDSTONE_BLOCK(Kind.SOLID),
    MAGMA_BLOCK(Kind.SOLID),
    CAMPFIRE(Kind.SOLID),
    SOUL_CAMPFIRE(Kind.SOLID),
    CACTUS(Kind.SOLID),
    POINTED_DRIPSTONE(Kind.SOLID),
    IRON_BARS(Kind.SOLID),
    IRON_DOOR(Kind.SOLID),
    OAK_DOOR(Kind.SOLID),
    HOPPER(Kind.SOLID),
    CHEST(Kind.SOLID),
    ENDER_CHEST(Kind.SOLID),
    BARREL(Kind.SOLID),
    FURNACE(Kind.SOLID),
    BLAST_FURNACE(Kind.SOLID),
    SMOKER(Kind.SOLID),
    ANVIL(Kind.SOLID),
    GRINDSTONE(Kind.SOLID),
    STONECUTTER(Kind.SOLID),
    LOOM(Kind.SOLID),
    BEACON(Kind.SOLID),
    NOTE_BLOCK(Kind.SOLID),
    SHULKER_BOX(Kind.SOLID),
    BARRIER(Kind.SOLID),
    RED_BED(Kind.SOLID),
    PLAYER_HEAD(Kind.SOLID),
    YELLOW_CONCRETE(Kind.SOLID),
    LIME_WOOL(Kind.SOLID),
    LIME_CONCRETE(Kind.SOLID),
    RED_WOOL(Kind.SOLID),
    RED_CONCRETE(Kind.SOLID),
    GRAY_STAINED_GLASS_PANE(Kind.SOLID),
    CYAN_STAINED_GLASS_PANE(Kind.SOLID),
    BLACK_STAINED_GLASS_PANE(Kind.SOLID),
    SWEET_BERRY_BUSH(Kind.BLOCK),
    SUNFLOWER(Kind.BLOCK),
    POWDER_SNOW(Kind.BLOCK),
    LADDER(Kind.BLOCK),
    REDSTONE_TORCH(Kind.BLOCK),
    REPEATER(Kind.BLOCK),
    COMPARATOR(Kind.BLOCK),
    REDSTONE(Kind.BLOCK),
    WATER(Kind.LIQUID),
    LAVA(Kind.LIQUID),
    FIRE(Kind.LIQUID),
    SOUL_FIRE(Kind.LIQUID),
    ARROW(Kind.ITEM),
    PAPER(Kind.ITEM),
    CLOCK(Kind.ITEM),
    COMPASS(Kind.ITEM),
    RECOVERY_COMPASS(Kind.ITEM),
    MAP(Kind.ITEM),
    BOOK(Kind.ITEM),
    WRITABLE_BOOK(Kind.ITEM),
    NAME_TAG(Kind.ITEM),
    NETHER_STAR(Kind.ITEM),
    ENDER_PEARL(Kind.ITEM),
    ENDER_EYE(Kind.ITEM),
    EXPERIENCE_BOTTLE(Kind.ITEM),
    FEATHER(Kind.ITEM),
    STRING(Kind.ITEM),
    DIAMOND(Kind.ITEM),
    EMERALD(Kind.ITEM),
    IRON_INGOT(Kind.ITEM),
    GOLD_INGOT(Kind.ITEM),
    IRON_NUGGET(Kind.ITEM),
    GOLD_NUGGET(Kind.ITEM),
    ITEM_FRAME(Kind.ITEM),
    BUCKET(Kind.ITEM),
    WATER_BUCKET(Kind.ITEM),
    SHIELD(Kind.ITEM),
    FIREWORK_ROCKET(Kind.ITEM),
    DEBUG_STICK(Kind.ITEM),
    GOLDEN_APPLE(Kind.ITEM),
    BREAD(Kind.ITEM),
    COOKED_BEEF(Kind.ITEM),
    STONE_PICKAXE(Kind.ITEM),
    DIAMOND_SWORD(Kind.ITEM),
    ORANGE_DYE(Kind.ITEM),
    LIME_DYE(Kind.ITEM),
    GRAY_DYE(Kind.ITEM),
    RED_DYE(Kind.ITEM);

    private enum Kind { AIR, SOLID, BLOCK, LIQUID, ITEM }

    private static final String[] UNSTACKABLE_SUFFIXES = {"_SWORD", "_PICKAXE", "_AXE", "_SHOVEL", "_HOE", "_HELMET", "_CHESTPLATE",
        "_LEGGINGS", "_BOOTS"};

    private final Kind kind;

    Material(Kind kind) {
        this.kind = kind;
    }

    public boolean isAir() {
        return kind == Kind.AIR;
    }

    public boolean isSolid() {
        return kind == Kind.SOLID;
    }

    /**
     * Every constant that is not a liquid counts as an item here, so SWEET_BERRY_BUSH and
     * POWDER_SNOW report true, while Bukkit reports false for these blocks that have no item form.
     */
    public boolean isItem() {
        return kind != Kind.LIQUID;
    }

    public int getMaxStackSize() {
        if (kind == Kind.AIR || kind == Kind.LIQUID) return 0;
        String n = name();
        if (this == ENDER_PEARL || this == BUCKET || n.endsWith("_SIGN")) return 16;
        for (String suffix : UNSTACKABLE_SUFFIXES) {
            if (n.endsWith(suffix)) return 1;
        }
        return switch (this) {
            case SHIELD, DEBUG_STICK, WRITABLE_BOOK, WATER_BUCKET, RED_BED, SHULKER_BOX -> 1;
            default -> 64;
        };
    }

    public static Material matchMaterial(String name) {
        // A null name gives null in this stub, whereas Bukkit throws IllegalArgumentException.
        if (name == null) return null;
        String filtered = name.trim();
        if (filtered.toLowerCase(Locale.ROOT).startsWith("minecraft:")) filtered = filtered.substring(10);
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
