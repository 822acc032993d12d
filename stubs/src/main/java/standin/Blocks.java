// Stand-in world: what each Material is as a block (default state, data view, block entity, inventory) and the
// material tags. Written for the stand-in from the plugin's calls; not copied or recalled from Paper's source.
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public final class Blocks {
    private Blocks() {}

    /** The block entity a material has: PLAIN for none. */
    public enum Kind {
        PLAIN(0), SIGN(0), CHEST(27), BARREL(27), HOPPER(5), FURNACE(3), DISPENSER(9), DROPPER(9), SHULKER_BOX(27),
        LECTERN(1), JUKEBOX(1), CHISELED_BOOKSHELF(6), DECORATED_POT(1);

        public final int slots;

        Kind(int slots) {
            this.slots = slots;
        }

        public boolean hasInventory() { return slots > 0; }
    }

    /** Which BlockData interfaces a material's data implements. */
    enum View { NONE, OPENABLE, DOOR, POWERABLE, SWITCH, NOTE_BLOCK, BELL, CHEST }

    private static final Map<Material, TreeMap<String, String>> DEFAULTS = new EnumMap<>(Material.class);

    public static Kind kind(Material m) {
        String n = m.name();
        if (n.endsWith("_SIGN")) return Kind.SIGN;
        if (n.endsWith("SHULKER_BOX")) return Kind.SHULKER_BOX;
        return switch (m) {
            case CHEST, TRAPPED_CHEST -> Kind.CHEST;
            case BARREL -> Kind.BARREL;
            case HOPPER -> Kind.HOPPER;
            case FURNACE, BLAST_FURNACE, SMOKER -> Kind.FURNACE;
            case DISPENSER -> Kind.DISPENSER;
            case DROPPER -> Kind.DROPPER;
            case LECTERN -> Kind.LECTERN;
            case JUKEBOX -> Kind.JUKEBOX;
            case CHISELED_BOOKSHELF -> Kind.CHISELED_BOOKSHELF;
            case DECORATED_POT -> Kind.DECORATED_POT;
            // Materials not matched here, such as BREWING_STAND, get PLAIN and so no inventory,
            // although the game gives a brewing stand a block entity with five slots.
            default -> Kind.PLAIN;
        };
    }

    public static InventoryType inventoryType(Material m) {
        return switch (m) {
            case BLAST_FURNACE -> InventoryType.BLAST_FURNACE;
            case SMOKER -> InventoryType.SMOKER;
            default -> switch (kind(m)) {
                case CHEST -> InventoryType.CHEST;
                case BARREL -> InventoryType.BARREL;
                case HOPPER -> InventoryType.HOPPER;
                case FURNACE -> InventoryType.FURNACE;
                case DISPENSER -> InventoryType.DISPENSER;
                case DROPPER -> InventoryType.DROPPER;
                case SHULKER_BOX -> InventoryType.SHULKER_BOX;
                case LECTERN -> InventoryType.LECTERN;
                case JUKEBOX -> InventoryType.JUKEBOX;
                case CHISELED_BOOKSHELF -> InventoryType.CHISELED_BOOKSHELF;
                case DECORATED_POT -> InventoryType.DECORATED_POT;
                default -> throw new IllegalArgumentException(m + " has no inventory");
            };
        };
    }

    static int maxStack(Kind kind) {
        return switch (kind) {
            case LECTERN, JUKEBOX, CHISELED_BOOKSHELF -> 1;
            default -> 64;
        };
    }

    static View view(Material m) {
        String n = m.name();
        if (n.endsWith("_DOOR") || n.endsWith("_TRAPDOOR") || n.endsWith("_FENCE_GATE")) return View.DOOR;
        if (n.endsWith("_BUTTON") || m == Material.LEVER) return View.SWITCH;
        if (n.endsWith("_PRESSURE_PLATE") && !n.endsWith("WEIGHTED_PRESSURE_PLATE")) return View.POWERABLE;
        return switch (m) {
            case BARREL -> View.OPENABLE;
            case LECTERN -> View.POWERABLE;
            case NOTE_BLOCK -> View.NOTE_BLOCK;
            case BELL -> View.BELL;
            case CHEST, TRAPPED_CHEST -> View.CHEST;
            default -> View.NONE;
        };
    }

    /** The block's default state properties, sorted by name as the game prints them. */
    static synchronized TreeMap<String, String> defaults(Material m) {
        return DEFAULTS.computeIfAbsent(m, Blocks::computeDefaults);
    }

    private static TreeMap<String, String> computeDefaults(Material m) {
        String n = m.name();
        if (n.endsWith("_WALL_HANGING_SIGN") || n.endsWith("_WALL_SIGN")) return props("facing=north", "waterlogged=false");
        if (n.endsWith("_HANGING_SIGN")) return props("attached=false", "rotation=0", "waterlogged=false");
        if (n.endsWith("_SIGN")) return props("rotation=0", "waterlogged=false");
        if (n.endsWith("_STAIRS")) return props("facing=north", "half=bottom", "shape=straight", "waterlogged=false");
        if (n.endsWith("_SLAB")) return props("type=bottom", "waterlogged=false");
        if (n.endsWith("_LOG") || n.endsWith("_WOOD")) return props("axis=y");
        if (n.endsWith("_LEAVES")) return props("distance=7", "persistent=false", "waterlogged=false");
        if (n.endsWith("_SAPLING")) return props("stage=0");
        if (n.endsWith("_TRAPDOOR")) return props("facing=north", "half=bottom", "open=false", "powered=false", "waterlogged=false");
        if (n.endsWith("_DOOR")) return props("facing=north", "half=lower", "hinge=left", "open=false", "powered=false");
        if (n.endsWith("_FENCE_GATE")) return props("facing=north", "in_wall=false", "open=false", "powered=false");
        if (n.endsWith("_FENCE")) return props("east=false", "north=false", "south=false", "waterlogged=false", "west=false");
        if (n.endsWith("_BUTTON") || m == Material.LEVER) return props("face=wall", "facing=north", "powered=false");
        if (n.endsWith("WEIGHTED_PRESSURE_PLATE")) return props("power=0");
        if (n.endsWith("_PRESSURE_PLATE")) return props("powered=false");
        if (n.endsWith("SHULKER_BOX")) return props("facing=up");
        return switch (m) {
            case WATER, LAVA -> props("level=0");
            case FIRE -> props("age=0", "east=false", "north=false", "south=false", "up=false", "west=false");
            case CHEST, TRAPPED_CHEST -> props("facing=north", "type=single", "waterlogged=false");
            case ENDER_CHEST -> props("facing=north", "waterlogged=false");
            case BARREL -> props("facing=north", "open=false");
            case HOPPER -> props("enabled=true", "facing=down");
            case FURNACE, BLAST_FURNACE, SMOKER -> props("facing=north", "lit=false");
            case DISPENSER, DROPPER -> props("facing=north", "triggered=false");
            case LECTERN -> props("facing=north", "has_book=false", "powered=false");
            case JUKEBOX -> props("has_record=false");
            case CHISELED_BOOKSHELF -> props("facing=north", "slot_0_occupied=false", "slot_1_occupied=false",
                    "slot_2_occupied=false", "slot_3_occupied=false", "slot_4_occupied=false", "slot_5_occupied=false");
            case DECORATED_POT -> props("cracked=false", "facing=north", "waterlogged=false");
            case NOTE_BLOCK -> props("instrument=harp", "note=0", "powered=false");
            case BELL -> props("attachment=floor", "facing=north", "powered=false");
            case PISTON, STICKY_PISTON -> props("extended=false", "facing=north");
            case PISTON_HEAD -> props("facing=north", "short=false", "type=normal");
            case MOVING_PISTON -> props("facing=north", "type=normal");
            case NETHER_PORTAL -> props("axis=x");
            case WHEAT, CARROTS, POTATOES, KELP, CACTUS, SUGAR_CANE, FROSTED_ICE -> props("age=0");
            case FARMLAND -> props("moisture=0");
            case VINE -> props("east=false", "north=false", "south=false", "up=false", "west=false");
            case SNOW -> props("layers=1");
            case GRASS_BLOCK, PODZOL -> props("snowy=false");
            case TNT -> props("unstable=false");
            case WALL_TORCH, ANVIL -> props("facing=north");
            case TALL_GRASS -> props("half=lower");
            case REDSTONE_WIRE -> props("east=none", "north=none", "power=0", "south=none", "west=none");
            // Any material not matched above gets no properties, even one that has states in the
            // game, such as LADDER with facing and waterlogged.
            default -> props();
        };
    }

    private static TreeMap<String, String> props(String... pairs) {
        TreeMap<String, String> map = new TreeMap<>();
        for (String p : pairs) {
            int eq = p.indexOf('=');
            map.put(p.substring(0, eq), p.substring(eq + 1));
        }
        return map;
    }

    // ---- tags ----

    private static boolean wooden(String n) {
        // Only oak, spruce and birch count as wooden here; the game's wooden tags also cover
        // acacia, jungle, dark oak and the other wood types.
        return n.startsWith("OAK_") || n.startsWith("SPRUCE_") || n.startsWith("BIRCH_");
    }

    private static final Map<String, Predicate<String>> BLOCK_TAGS = new TreeMap<>();
    private static final Set<String> ITEM_TAGS = Set.of("logs", "planks", "leaves", "saplings", "wool", "sand", "dirt",
            "signs", "hanging_signs", "wooden_pressure_plates", "buttons", "wooden_buttons", "stone_buttons", "doors",
            "wooden_doors", "trapdoors", "wooden_trapdoors", "fence_gates", "wooden_fences", "stairs",
            "wooden_stairs", "slabs", "wooden_slabs", "shulker_boxes", "boats");

    static {
        Predicate<String> standing = n -> n.endsWith("_SIGN") && !n.contains("WALL") && !n.contains("HANGING");
        Predicate<String> wall = n -> n.endsWith("_WALL_SIGN") && !n.contains("HANGING");
        Predicate<String> ceiling = n -> n.endsWith("_HANGING_SIGN") && !n.endsWith("_WALL_HANGING_SIGN");
        Predicate<String> wallHanging = n -> n.endsWith("_WALL_HANGING_SIGN");
        Predicate<String> plates = n -> n.endsWith("_PRESSURE_PLATE");
        Predicate<String> buttons = n -> n.endsWith("_BUTTON");
        Predicate<String> doors = n -> n.endsWith("_DOOR") && !n.endsWith("_TRAPDOOR");
        // The game's logs tag also holds the nether stems and hyphae, such as CRIMSON_STEM, which
        // this test does not match.
        BLOCK_TAGS.put("logs", n -> n.endsWith("_LOG") || n.endsWith("_WOOD"));
        BLOCK_TAGS.put("planks", n -> n.endsWith("_PLANKS"));
        BLOCK_TAGS.put("leaves", n -> n.endsWith("_LEAVES"));
        BLOCK_TAGS.put("saplings", n -> n.endsWith("_SAPLING"));
        BLOCK_TAGS.put("wool", n -> n.endsWith("_WOOL"));
        BLOCK_TAGS.put("sand", n -> n.equals("SAND") || n.equals("RED_SAND"));
        // The game's dirt tag also holds blocks such as MYCELIUM, ROOTED_DIRT, MOSS_BLOCK and MUD.
        BLOCK_TAGS.put("dirt", n -> Set.of("DIRT", "COARSE_DIRT", "GRASS_BLOCK", "PODZOL").contains(n));
        // The game's ice tag also holds BLUE_ICE.
        BLOCK_TAGS.put("ice", n -> n.equals("ICE") || n.equals("PACKED_ICE") || n.equals("FROSTED_ICE"));
        BLOCK_TAGS.put("fire", n -> n.equals("FIRE") || n.equals("SOUL_FIRE"));
        // The game's crops tag also holds BEETROOTS and the melon and pumpkin stems.
        BLOCK_TAGS.put("crops", n -> n.equals("WHEAT") || n.equals("CARROTS") || n.equals("POTATOES"));
        BLOCK_TAGS.put("standing_signs", standing);
        BLOCK_TAGS.put("wall_signs", wall);
        BLOCK_TAGS.put("signs", standing.or(wall));
        BLOCK_TAGS.put("ceiling_hanging_signs", ceiling);
        BLOCK_TAGS.put("wall_hanging_signs", wallHanging);
        BLOCK_TAGS.put("all_hanging_signs", ceiling.or(wallHanging));
        BLOCK_TAGS.put("hanging_signs", ceiling);
        BLOCK_TAGS.put("all_signs", n -> n.endsWith("_SIGN"));
        BLOCK_TAGS.put("wooden_pressure_plates", plates.and(Blocks::wooden));
        // The game's stone pressure plates tag also holds POLISHED_BLACKSTONE_PRESSURE_PLATE.
        BLOCK_TAGS.put("stone_pressure_plates", n -> n.equals("STONE_PRESSURE_PLATE"));
        BLOCK_TAGS.put("pressure_plates", plates);
        BLOCK_TAGS.put("wooden_buttons", buttons.and(Blocks::wooden));
        // The game's stone buttons tag also holds POLISHED_BLACKSTONE_BUTTON.
        BLOCK_TAGS.put("stone_buttons", n -> n.equals("STONE_BUTTON"));
        BLOCK_TAGS.put("buttons", buttons);
        BLOCK_TAGS.put("wooden_doors", doors.and(Blocks::wooden));
        BLOCK_TAGS.put("doors", doors);
        BLOCK_TAGS.put("wooden_trapdoors", n -> n.endsWith("_TRAPDOOR") && wooden(n));
        BLOCK_TAGS.put("trapdoors", n -> n.endsWith("_TRAPDOOR"));
        BLOCK_TAGS.put("fence_gates", n -> n.endsWith("_FENCE_GATE"));
        BLOCK_TAGS.put("wooden_fences", n -> n.endsWith("_FENCE") && wooden(n));
        BLOCK_TAGS.put("wooden_stairs", n -> n.endsWith("_STAIRS") && wooden(n));
        BLOCK_TAGS.put("stairs", n -> n.endsWith("_STAIRS"));
        BLOCK_TAGS.put("wooden_slabs", n -> n.endsWith("_SLAB") && wooden(n));
        BLOCK_TAGS.put("slabs", n -> n.endsWith("_SLAB"));
        BLOCK_TAGS.put("shulker_boxes", n -> n.endsWith("SHULKER_BOX"));
        BLOCK_TAGS.put("boats", n -> n.endsWith("_BOAT"));
    }

    /** Tag members in Material order; null for a tag this stand-in does not know. */
    static List<Material> tagValues(String registry, String name) {
        Predicate<String> p = BLOCK_TAGS.get(name);
        boolean items = registry.equals("items");
        if (p == null || (items ? !ITEM_TAGS.contains(name) : name.equals("boats") || name.equals("hanging_signs"))) {
            return null;
        }
        List<Material> out = new ArrayList<>();
        for (Material m : EnumSet.allOf(Material.class)) {
            if (p.test(m.name()) && (items ? m.isItem() : m.isBlock())) out.add(m);
        }
        return out;
    }
}
