// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.block.data.BlockData;
import org.jspecify.annotations.Nullable;

/** Flags: a air, b block, i item, o occluding, s solid, g gravity, r music disc, 1/6 max stack 1/16. */
public enum Material implements Keyed {
    // air
    AIR("abi"), CAVE_AIR("ab"), VOID_AIR("ab"),
    // terrain
    STONE("bios"), COBBLESTONE("bios"), MOSSY_COBBLESTONE("bios"), DIRT("bios"), COARSE_DIRT("bios"),
    GRASS_BLOCK("bios"), PODZOL("bios"), BEDROCK("bios"), SANDSTONE("bios"), OBSIDIAN("bios"), NETHERRACK("bios"),
    STONE_BRICKS("bios"), BRICKS("bios"), CLAY("bios"), SNOW_BLOCK("bios"), PACKED_ICE("bios"), SPONGE("bios"),
    WET_SPONGE("bios"), COAL_ORE("bios"), IRON_ORE("bios"), GOLD_ORE("bios"), DIAMOND_ORE("bios"),
    IRON_BLOCK("bios"), GOLD_BLOCK("bios"), DIAMOND_BLOCK("bios"), PUMPKIN("bios"), MELON("bios"),
    BOOKSHELF("bios"), CRAFTING_TABLE("bios"), TNT("bios"), NOTE_BLOCK("bios"), SAND("biosg"), RED_SAND("biosg"),
    GRAVEL("biosg"), ANVIL("bisg"), GLASS("bis"), ICE("bis"), FROSTED_ICE("bs"), FARMLAND("bis"), DIRT_PATH("bis"),
    SNOW("bis"), POWDER_SNOW("b"), CACTUS("bis"),
    // wood
    OAK_LOG("bios"), OAK_WOOD("bios"), OAK_PLANKS("bios"), OAK_LEAVES("bis"), OAK_SAPLING("bi"), OAK_STAIRS("bis"),
    OAK_SLAB("bis"), OAK_FENCE("bis"), OAK_FENCE_GATE("bis"), OAK_DOOR("bis"), OAK_TRAPDOOR("bis"),
    OAK_BUTTON("bi"), OAK_PRESSURE_PLATE("bi"), OAK_SIGN("bi6"), OAK_WALL_SIGN("b"), OAK_HANGING_SIGN("bi6"),
    OAK_WALL_HANGING_SIGN("b"), OAK_BOAT("i1"), SPRUCE_LOG("bios"), SPRUCE_WOOD("bios"), SPRUCE_PLANKS("bios"),
    SPRUCE_LEAVES("bis"), SPRUCE_SAPLING("bi"), SPRUCE_STAIRS("bis"), SPRUCE_SLAB("bis"), SPRUCE_FENCE("bis"),
    SPRUCE_FENCE_GATE("bis"), SPRUCE_DOOR("bis"), SPRUCE_TRAPDOOR("bis"), SPRUCE_BUTTON("bi"),
    SPRUCE_PRESSURE_PLATE("bi"), SPRUCE_SIGN("bi6"), SPRUCE_WALL_SIGN("b"), SPRUCE_HANGING_SIGN("bi6"),
    SPRUCE_WALL_HANGING_SIGN("b"), SPRUCE_BOAT("i1"), BIRCH_LOG("bios"), BIRCH_WOOD("bios"), BIRCH_PLANKS("bios"),
    BIRCH_LEAVES("bis"), BIRCH_SAPLING("bi"), BIRCH_STAIRS("bis"), BIRCH_SLAB("bis"), BIRCH_FENCE("bis"),
    BIRCH_FENCE_GATE("bis"), BIRCH_DOOR("bis"), BIRCH_TRAPDOOR("bis"), BIRCH_BUTTON("bi"),
    BIRCH_PRESSURE_PLATE("bi"), BIRCH_SIGN("bi6"), BIRCH_WALL_SIGN("b"), BIRCH_HANGING_SIGN("bi6"),
    BIRCH_WALL_HANGING_SIGN("b"), BIRCH_BOAT("i1"),
    // stone shapes and redstone
    COBBLESTONE_STAIRS("bis"), STONE_SLAB("bis"), STONE_BUTTON("bi"), STONE_PRESSURE_PLATE("bi"),
    LIGHT_WEIGHTED_PRESSURE_PLATE("bi"), HEAVY_WEIGHTED_PRESSURE_PLATE("bi"), IRON_DOOR("bis"),
    IRON_TRAPDOOR("bis"), LEVER("bi"), TORCH("bi"), WALL_TORCH("b"), REDSTONE_WIRE("b"), REDSTONE("i"),
    BELL("bis"), PISTON("bis"), STICKY_PISTON("bis"), PISTON_HEAD("bs"), MOVING_PISTON("b"),
    // fluids, fire, portals
    WATER("b"), LAVA("b"), FIRE("b"), SOUL_FIRE("b"), NETHER_PORTAL("b"),
    // holders
    CHEST("bis"), TRAPPED_CHEST("bis"), ENDER_CHEST("bis"), BARREL("bios"), HOPPER("bis"), FURNACE("bios"),
    BLAST_FURNACE("bios"), SMOKER("bios"), DISPENSER("bios"), DROPPER("bios"), SHULKER_BOX("bis1"),
    RED_SHULKER_BOX("bis1"), BLUE_SHULKER_BOX("bis1"), LECTERN("bis"), JUKEBOX("bios"), CHISELED_BOOKSHELF("bios"),
    DECORATED_POT("bis"), ENCHANTING_TABLE("bis"), FLOWER_POT("bi"),
    // plants
    WHEAT("bi"), WHEAT_SEEDS("i"), CARROTS("b"), CARROT("i"), POTATOES("b"), POTATO("i"), KELP("bi"),
    KELP_PLANT("b"), VINE("bi"), SUGAR_CANE("bi"), SHORT_GRASS("bi"), TALL_GRASS("bi"), DANDELION("bi"),
    POPPY("bi"),
    // wool
    WHITE_WOOL("bios"), ORANGE_WOOL("bios"), MAGENTA_WOOL("bios"), LIGHT_BLUE_WOOL("bios"), YELLOW_WOOL("bios"),
    LIME_WOOL("bios"), PINK_WOOL("bios"), GRAY_WOOL("bios"), LIGHT_GRAY_WOOL("bios"), CYAN_WOOL("bios"),
    PURPLE_WOOL("bios"), BLUE_WOOL("bios"), BROWN_WOOL("bios"), GREEN_WOOL("bios"), RED_WOOL("bios"),
    BLACK_WOOL("bios"),
    // items
    BUCKET("i6"), WATER_BUCKET("i1"), LAVA_BUCKET("i1"), POWDER_SNOW_BUCKET("i1"), MILK_BUCKET("i1"),
    FLINT_AND_STEEL("i1"), BONE_MEAL("i"), DIAMOND("i"), IRON_INGOT("i"), GOLD_INGOT("i"), COAL("i"), STICK("i"),
    BRICK("i"), DIAMOND_SWORD("i1"), DIAMOND_PICKAXE("i1"), DIAMOND_AXE("i1"), IRON_SWORD("i1"), BOW("i1"),
    ARROW("i"), SHIELD("i1"), DIAMOND_HELMET("i1"), DIAMOND_CHESTPLATE("i1"), DIAMOND_LEGGINGS("i1"),
    DIAMOND_BOOTS("i1"), BOOK("i"), WRITABLE_BOOK("i1"), WRITTEN_BOOK("i6"), ENCHANTED_BOOK("i1"), PAPER("i"),
    BREAD("i"), APPLE("i"), COOKED_BEEF("i"), EGG("i6"), SNOWBALL("i6"), ENDER_PEARL("i6"), ITEM_FRAME("i"),
    GLOW_ITEM_FRAME("i"), ARMOR_STAND("i6"), PAINTING("i"), MINECART("i1"), HOPPER_MINECART("i1"),
    CHEST_MINECART("i1"), TNT_MINECART("i1"), MUSIC_DISC_13("i1r"), MUSIC_DISC_CAT("i1r");

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material m : values()) BY_NAME.put(m.name(), m);
    }

    private final String flags;
    private final NamespacedKey key;

    Material(String flags) {
        this.flags = flags;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    private boolean has(char c) { return flags.indexOf(c) >= 0; }

    @Override public NamespacedKey getKey() { return key; }

    /**
     * CAVE_AIR and VOID_AIR carry no 'a' flag, so isAir and isEmpty give false for them in this
     * stub, unlike Bukkit, where isAir is true for AIR, CAVE_AIR and VOID_AIR alike.
     */
    public boolean isAir() { return has('a'); }

    public boolean isBlock() { return has('b'); }

    public boolean isItem() { return has('i'); }

    public boolean isOccluding() { return has('o'); }

    public boolean isSolid() { return has('s'); }

    public boolean hasGravity() { return has('g'); }

    public boolean isRecord() { return has('r'); }

    public boolean isEmpty() { return isAir(); }

    @Deprecated
    public boolean isLegacy() { return false; }

    public int getMaxStackSize() { return has('1') ? 1 : has('6') ? 16 : 64; }

    public BlockData createBlockData() { return standin.WorldState.createBlockData(this); }

    public BlockData createBlockData(@Nullable String data) { return standin.WorldState.createBlockData(this, data); }

    /**
     * Only the constants declared here are in BY_NAME, so a name that Bukkit knows but this stub
     * leaves out, such as ACACIA_LOG, gives null here and from matchMaterial.
     */
    public static @Nullable Material getMaterial(String name) { return BY_NAME.get(name); }

    /** Accepts "stone", "STONE", "minecraft:stone" and "oak log". */
    public static @Nullable Material matchMaterial(String name) {
        String n = name.trim();
        if (n.regionMatches(true, 0, "minecraft:", 0, 10)) n = n.substring(10);
        n = n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(n);
    }
}
