// Stand-in implementation of Paper's World: a flat world (bedrock at the bottom, stone up to y=63, air above) whose
// changed blocks and block entities are kept per position, with loaded chunks. Written for the stand-in; not copied
// from Paper's source.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.jspecify.annotations.Nullable;

public final class StandInWorld implements World {
    public static final int MIN_HEIGHT = -64;
    public static final int MAX_HEIGHT = 320;
    /** The first air layer of the generated world. */
    public static final int SURFACE = 64;

    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Map<Long, StandInBlockData> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Tile> tiles = new ConcurrentHashMap<>();
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();
    private final StandInBlockData bedrock = StandInBlockData.of(Material.BEDROCK);
    private final StandInBlockData stone = StandInBlockData.of(Material.STONE);
    private final StandInBlockData air = StandInBlockData.of(Material.AIR);
    private final StandInBlockData voidAir = StandInBlockData.of(Material.VOID_AIR);
    private volatile Location spawn;

    StandInWorld(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.spawn = new Location(this, 0.5, SURFACE, 0.5);
        for (int cx = -2; cx <= 2; cx++) {
            for (int cz = -2; cz <= 2; cz++) loaded.add(Chunk.getChunkKey(cx, cz));
        }
    }

    static long pos(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private StandInBlockData generated(int y) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return voidAir;
        if (y == MIN_HEIGHT) return bedrock;
        return y < SURFACE ? stone : air;
    }

    /** The stored data at a position (not a copy: callers must not change it). Reading loads the chunk. */
    StandInBlockData data(int x, int y, int z) {
        loadChunk(x >> 4, z >> 4);
        StandInBlockData d = blocks.get(pos(x, y, z));
        return d != null ? d : generated(y);
    }

    /** Sets the block; a change of material removes the old block entity (and its contents). */
    void set(int x, int y, int z, StandInBlockData data, boolean applyPhysics) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return;
        StandInBlockData old = data(x, y, z);
        store(x, y, z, data.unparsed());
        if (old.getMaterial() != data.getMaterial()) tiles.remove(pos(x, y, z));
        if (applyPhysics) updateChestNeighbours(x, y, z);
    }

    private void store(int x, int y, int z, StandInBlockData data) {
        long p = pos(x, y, z);
        if (data.equals(generated(y))) blocks.remove(p);
        else blocks.put(p, data);
    }

    /** The live block entity, created empty on first use; null when the block has none. */
    @Nullable Tile tile(int x, int y, int z) {
        Material m = data(x, y, z).getMaterial();
        if (Blocks.kind(m) == Blocks.Kind.PLAIN) return null;
        Tile t = tiles.computeIfAbsent(pos(x, y, z), p -> new Tile(this, x, y, z, m));
        if (t.material != m) {
            t = new Tile(this, x, y, z, m);
            tiles.put(pos(x, y, z), t);
        }
        return t;
    }

    @Nullable Tile tileIfPresent(int x, int y, int z) { return tiles.get(pos(x, y, z)); }

    /** Keeps a holder's block state in step with its contents (lectern book, jukebox record, bookshelf slots). */
    void syncHolderState(Tile t) {
        StandInBlockData d = data(t.x, t.y, t.z);
        if (d.getMaterial() != t.material) return;
        StandInBlockData n = d.clone();
        switch (t.kind) {
            case LECTERN -> n.bool("has_book", t.items[0] != null && !t.items[0].isEmpty());
            case JUKEBOX -> n.bool("has_record", t.items[0] != null && !t.items[0].isEmpty());
            case CHISELED_BOOKSHELF -> {
                for (int i = 0; i < 6; i++) n.bool("slot_" + i + "_occupied", t.items[i] != null && !t.items[i].isEmpty());
            }
            default -> { return; }
        }
        if (!n.equals(d)) store(t.x, t.y, t.z, n);
    }

    // ---- chests ----

    static boolean isChest(Material m) { return m == Material.CHEST || m == Material.TRAPPED_CHEST; }

    private static BlockFace clockwise(BlockFace f) {
        return switch (f) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            default -> BlockFace.NORTH;
        };
    }

    /** Where the other half of a left/right chest would be, from its facing and type; null for a single chest. */
    private static @Nullable BlockFace partnerDirection(StandInBlockData d) {
        String type = d.get("type");
        BlockFace facing = d.facing();
        if ("left".equals(type)) return clockwise(facing);
        if ("right".equals(type)) return clockwise(facing).getOppositeFace();
        return null;
    }

    /** The other half of a double chest, or null when the chest at this position is single or unpaired. */
    @Nullable StandInBlock chestPartner(int x, int y, int z) {
        StandInBlockData d = data(x, y, z);
        if (!isChest(d.getMaterial())) return null;
        BlockFace dir = partnerDirection(d);
        if (dir == null) return null;
        int px = x + dir.getModX(), pz = z + dir.getModZ();
        StandInBlockData p = data(px, y, pz);
        if (p.getMaterial() != d.getMaterial() || !p.get("facing").equals(d.get("facing"))) return null;
        BlockFace back = partnerDirection(p);
        return back == dir.getOppositeFace() ? new StandInBlock(this, px, y, pz) : null;
    }

    /** Placement logic: a single chest next to a single chest of the same kind and facing joins it. */
    boolean joinChest(int x, int y, int z) {
        StandInBlockData d = data(x, y, z);
        if (!isChest(d.getMaterial()) || !"single".equals(d.get("type"))) return false;
        BlockFace cw = clockwise(d.facing());
        for (BlockFace dir : new BlockFace[] {cw, cw.getOppositeFace()}) {
            int px = x + dir.getModX(), pz = z + dir.getModZ();
            StandInBlockData p = data(px, y, pz);
            if (p.getMaterial() == d.getMaterial() && "single".equals(p.get("type")) && p.get("facing").equals(d.get("facing"))) {
                StandInBlockData self = d.clone(), other = p.clone();
                self.set("type", dir == cw ? "left" : "right");
                other.set("type", dir == cw ? "right" : "left");
                store(x, y, z, self);
                store(px, y, pz, other);
                return true;
            }
        }
        return false;
    }

    /** Neighbour shape update: a chest half whose partner is gone becomes single. */
    private void updateChestNeighbours(int x, int y, int z) {
        for (BlockFace f : StandInBlockData.horizontal()) {
            int nx = x + f.getModX(), nz = z + f.getModZ();
            StandInBlockData n = data(nx, y, nz);
            if (!isChest(n.getMaterial()) || partnerDirection(n) != f.getOppositeFace()) continue;
            if (chestPartner(nx, y, nz) == null) {
                StandInBlockData single = n.clone();
                single.set("type", "single");
                store(nx, y, nz, single);
            }
        }
    }

    // ---- World ----

    @Override public String getName() { return name; }

    @Override public UUID getUID() { return uid; }

    @Override public Environment getEnvironment() { return environment; }

    @Override public long getSeed() { return name.hashCode(); }

    @Override public int getMinHeight() { return MIN_HEIGHT; }

    @Override public int getMaxHeight() { return MAX_HEIGHT; }

    @Override public StandInBlock getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    @Override public StandInBlock getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Override public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y > MIN_HEIGHT; y--) {
            if (!data(x, y, z).getMaterial().isAir()) return y;
        }
        return MIN_HEIGHT;
    }

    @Override public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }

    @Override public Chunk getChunkAt(int x, int z) {
        loadChunk(x, z);
        return new StandInChunk(this, x, z);
    }

    @Override public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }

    @Override public Chunk getChunkAt(Block b) { return getChunkAt(b.getX() >> 4, b.getZ() >> 4); }

    @Override public boolean isChunkLoaded(int x, int z) { return loaded.contains(Chunk.getChunkKey(x, z)); }

    @Override public boolean isChunkLoaded(Chunk chunk) { return chunk.getWorld() == this && isChunkLoaded(chunk.getX(), chunk.getZ()); }

    @Override public Chunk[] getLoadedChunks() {
        return loaded.stream().map(k -> new StandInChunk(this, (int) (long) k, (int) (k >> 32))).toArray(Chunk[]::new);
    }

    @Override public void loadChunk(int x, int z) { loaded.add(Chunk.getChunkKey(x, z)); }

    /** Unloads a chunk; its blocks are kept (as if saved) and come back when it loads again. */
    @Override public boolean unloadChunk(int x, int z) { return loaded.remove(Chunk.getChunkKey(x, z)); }

    @Override public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    @Override public Location getSpawnLocation() { return spawn.clone(); }

    @Override public boolean setSpawnLocation(int x, int y, int z) {
        spawn = new Location(this, x + 0.5, y, z + 0.5);
        return true;
    }

    @Override public String toString() { return "StandInWorld{name=" + name + "}"; }
}
