// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit;

import java.util.Set;

import standin.WorldState;

public interface Tag<T extends Keyed> extends Keyed {
    String REGISTRY_BLOCKS = "blocks";
    String REGISTRY_ITEMS = "items";

    /**
     * These constants are built through WorldState.tag when the interface loads, unlike Bukkit,
     * which gets each one from the running server through Bukkit.getTag.
     */
    Tag<Material> LOGS = block("logs");
    Tag<Material> PLANKS = block("planks");
    Tag<Material> LEAVES = block("leaves");
    Tag<Material> SAPLINGS = block("saplings");
    Tag<Material> WOOL = block("wool");
    Tag<Material> SAND = block("sand");
    Tag<Material> DIRT = block("dirt");
    Tag<Material> ICE = block("ice");
    Tag<Material> FIRE = block("fire");
    Tag<Material> CROPS = block("crops");
    Tag<Material> STANDING_SIGNS = block("standing_signs");
    Tag<Material> WALL_SIGNS = block("wall_signs");
    Tag<Material> SIGNS = block("signs");
    Tag<Material> CEILING_HANGING_SIGNS = block("ceiling_hanging_signs");
    Tag<Material> WALL_HANGING_SIGNS = block("wall_hanging_signs");
    Tag<Material> ALL_HANGING_SIGNS = block("all_hanging_signs");
    Tag<Material> ALL_SIGNS = block("all_signs");
    Tag<Material> WOODEN_PRESSURE_PLATES = block("wooden_pressure_plates");
    Tag<Material> STONE_PRESSURE_PLATES = block("stone_pressure_plates");
    Tag<Material> PRESSURE_PLATES = block("pressure_plates");
    Tag<Material> WOODEN_BUTTONS = block("wooden_buttons");
    Tag<Material> STONE_BUTTONS = block("stone_buttons");
    Tag<Material> BUTTONS = block("buttons");
    Tag<Material> WOODEN_DOORS = block("wooden_doors");
    Tag<Material> DOORS = block("doors");
    Tag<Material> WOODEN_TRAPDOORS = block("wooden_trapdoors");
    Tag<Material> TRAPDOORS = block("trapdoors");
    Tag<Material> FENCE_GATES = block("fence_gates");
    Tag<Material> WOODEN_FENCES = block("wooden_fences");
    Tag<Material> WOODEN_STAIRS = block("wooden_stairs");
    Tag<Material> STAIRS = block("stairs");
    Tag<Material> WOODEN_SLABS = block("wooden_slabs");
    Tag<Material> SLABS = block("slabs");
    Tag<Material> SHULKER_BOXES = block("shulker_boxes");
    Tag<Material> ITEMS_BOATS = WorldState.tag(REGISTRY_ITEMS, NamespacedKey.minecraft("boats"), Material.class);

    boolean isTagged(T item);

    Set<T> getValues();

    private static Tag<Material> block(String name) {
        return WorldState.tag(REGISTRY_BLOCKS, NamespacedKey.minecraft(name), Material.class);
    }
}
