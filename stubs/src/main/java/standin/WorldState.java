// Stand-in world registry behind Bukkit.getWorld/getWorlds/createBlockData/getTag, plus the console's placement
// helpers. Written for the stand-in; not copied or recalled from Paper's source.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.jspecify.annotations.Nullable;

public final class WorldState {
    private static volatile List<StandInWorld> worlds = List.of();
    private static final Map<String, Tag<Material>> TAGS = new ConcurrentHashMap<>();

    static {
        reset();
    }

    private WorldState() {}

    /** Forgets every world and creates fresh "world" and "world_nether" (flat: bedrock at -64, stone to 63, air above). */
    public static synchronized void reset() {
        worlds = List.of(new StandInWorld("world", World.Environment.NORMAL),
                new StandInWorld("world_nether", World.Environment.NETHER));
    }

    /** Adds a fresh flat world (or returns the loaded one of that name). */
    public static synchronized World create(String name, World.Environment environment) {
        World existing = world(name);
        if (existing != null) return existing;
        List<StandInWorld> next = new ArrayList<>(worlds);
        StandInWorld w = new StandInWorld(name, environment);
        next.add(w);
        worlds = List.copyOf(next);
        return w;
    }

    /** Unloads a world: Bukkit.getWorld no longer finds it and Locations in it report !isWorldLoaded. */
    public static synchronized boolean unload(String name) {
        List<StandInWorld> next = new ArrayList<>(worlds);
        boolean removed = next.removeIf(w -> w.getName().equalsIgnoreCase(name));
        worlds = List.copyOf(next);
        return removed;
    }

    /** Case-insensitive, as on a server. */
    public static @Nullable World world(String name) {
        for (StandInWorld w : worlds) if (w.getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) return w;
        return null;
    }

    public static @Nullable World world(UUID id) {
        for (StandInWorld w : worlds) if (w.getUID().equals(id)) return w;
        return null;
    }

    public static List<World> worlds() { return List.copyOf(worlds); }

    /** "minecraft:oak_stairs[facing=north]", "oak_stairs" ...; IllegalArgumentException when invalid. */
    public static BlockData createBlockData(String data) { return StandInBlockData.parse(data); }

    public static BlockData createBlockData(Material material) { return StandInBlockData.of(material); }

    /** data: null, "[k=v,...]" or a full "minecraft:name[...]" of this material. */
    public static BlockData createBlockData(Material material, @Nullable String data) {
        if (data == null) return StandInBlockData.of(material);
        if (data.startsWith("[")) return StandInBlockData.withState(material, data, data);
        StandInBlockData parsed = StandInBlockData.parse(data);
        if (parsed.getMaterial() != material) throw new IllegalArgumentException(data + " is not " + material);
        return parsed;
    }

    /** The "blocks" or "items" tag of this key (Material only); null when there is none. */
    @SuppressWarnings("unchecked")
    public static <T extends Keyed> @Nullable Tag<T> tag(String registry, NamespacedKey key, Class<T> type) {
        if (type != Material.class || !NamespacedKey.MINECRAFT.equals(key.getNamespace())) return null;
        if (!registry.equals(Tag.REGISTRY_BLOCKS) && !registry.equals(Tag.REGISTRY_ITEMS)) return null;
        String id = registry + "/" + key.getKey();
        Tag<Material> tag = TAGS.get(id);
        if (tag == null) {
            List<Material> values = Blocks.tagValues(registry, key.getKey());
            if (values == null) return null;
            tag = TAGS.computeIfAbsent(id, k -> new StandInTag<>(key, values));
        }
        return (Tag<T>) tag;
    }

    /**
     * Placement logic for a chest just set at this block: joins it with a neighbouring single chest of the same
     * kind and facing into a double chest (setting type=left/right on both). True when it joined.
     */
    public static boolean joinChest(Block block) {
        StandInBlock b = (StandInBlock) block;
        return b.world.joinChest(b.x, b.y, b.z);
    }

    /** The other half of the double chest this block belongs to, or null. */
    public static @Nullable Block chestPartner(Block block) {
        StandInBlock b = (StandInBlock) block;
        return b.world.chestPartner(b.x, b.y, b.z);
    }
}
