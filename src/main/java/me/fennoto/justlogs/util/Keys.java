package me.fennoto.justlogs.util;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;

/**
 * Lower-case string keys for materials and entity types, precomputed once per enum constant.
 */
public final class Keys {
    /**
     * Every enum constant is filled in once at class load, so lookups for any constant never miss.
     */
    private static final Map<Material, String> MATERIALS = new EnumMap<>(Material.class);
    private static final Map<EntityType, String> ENTITIES = new EnumMap<>(EntityType.class);

    static {
        for (Material m : Material.values()) {
            // Locale.ROOT keeps lowercasing independent of the server's default locale.
            MATERIALS.put(m, m.name().toLowerCase(Locale.ROOT));
        }
        for (EntityType e : EntityType.values()) {
            ENTITIES.put(e, e.name().toLowerCase(Locale.ROOT));
        }
    }

    private Keys() {
    }

    /**
     * Key for a material.
     *
     * @param m material
     * @return lower-case enum name, e.g. {@code stone}
     */
    public static String material(Material m) {
        return MATERIALS.get(m);
    }

    /**
     * Key for an entity type.
     *
     * @param e entity type
     * @return lower-case enum name, e.g. {@code zombie}
     */
    public static String entity(EntityType e) {
        return ENTITIES.get(e);
    }

    /**
     * The block-state suffix of {@link BlockData#getAsString(boolean)} — the bit after the first
     * {@code '['}, e.g. {@code "type=top,waterlogged=false"}. Empty for a stateless block.
     *
     * @param data block state
     * @return the state portion without brackets, or empty
     */
    public static String state(BlockData data) {
        // Example: "minecraft:oak_slab[type=top,waterlogged=false]" yields
        // "type=top,waterlogged=false".
        String s = data.getAsString(true);
        int open = s.indexOf('[');
        // Everything after the first '[' is kept, and the final character is dropped as the
        // closing bracket.
        return open < 0 ? "" : s.substring(open + 1, s.length() - 1);
    }

    /**
     * Formats a logged key for display: {@code "mushroom_stem"} &rarr; {@code "mushroom stem"}.
     */
    public static String pretty(String key) {
        // Only underscores change. Letter case is left as logged.
        return key.replace('_', ' ');
    }
}
