// Stand-in implementation of Paper's Chunk; written for the stand-in, not copied from Paper's source.
package standin;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override public int getX() { return x; }

    @Override public int getZ() { return z; }

    @Override public World getWorld() { return world; }

    @Override public Block getBlock(int bx, int by, int bz) { return world.getBlockAt((x << 4) + (bx & 15), by, (z << 4) + (bz & 15)); }

    @Override public boolean isLoaded() { return world.isChunkLoaded(x, z); }

    /**
     * This always reports true, where Paper returns whether the chunk actually loaded.
     */
    @Override public boolean load() {
        world.loadChunk(x, z);
        return true;
    }

    @Override public boolean unload() { return world.unloadChunk(x, z); }

    @Override public boolean equals(Object o) { return o instanceof StandInChunk c && c.world == world && c.x == x && c.z == z; }

    @Override public int hashCode() { return Long.hashCode(getChunkKey()) * 31 + world.hashCode(); }

    @Override public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
