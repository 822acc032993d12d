// Stand-in implementation of Paper's Block: a position in a stand-in world. Written for the stand-in; not copied
// from Paper's source.
package standin;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.jspecify.annotations.Nullable;

public final class StandInBlock implements Block {
    final StandInWorld world;
    final int x;
    final int y;
    final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public World getWorld() { return world; }

    @Override public int getX() { return x; }

    @Override public int getY() { return y; }

    @Override public int getZ() { return z; }

    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override public @Nullable Location getLocation(@Nullable Location loc) {
        if (loc != null) {
            loc.setWorld(world);
            loc.set(x, y, z);
            loc.setYaw(0);
            loc.setPitch(0);
        }
        return loc;
    }

    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }

    @Override public Material getType() { return world.data(x, y, z).getMaterial(); }

    @Override public void setType(Material type) { setType(type, true); }

    @Override public void setType(Material type, boolean applyPhysics) {
        world.set(x, y, z, StandInBlockData.of(type), applyPhysics);
    }

    @Override public BlockData getBlockData() { return world.data(x, y, z).clone(); }

    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }

    @Override public void setBlockData(BlockData data, boolean applyPhysics) {
        world.set(x, y, z, (StandInBlockData) data, applyPhysics);
    }

    @Override public BlockState getState() { return getState(true); }

    @Override public BlockState getState(boolean useSnapshot) { return StandInBlockState.of(this, useSnapshot); }

    @Override public Block getRelative(int modX, int modY, int modZ) { return new StandInBlock(world, x + modX, y + modY, z + modZ); }

    @Override public Block getRelative(BlockFace face) { return getRelative(face, 1); }

    @Override public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    @Override public @Nullable BlockFace getFace(Block block) {
        for (BlockFace f : BlockFace.values()) {
            if (block.getWorld() == world && x + f.getModX() == block.getX() && y + f.getModY() == block.getY()
                    && z + f.getModZ() == block.getZ()) return f;
        }
        return null;
    }

    @Override public boolean isEmpty() { return getType().isAir(); }

    @Override public boolean isLiquid() {
        Material m = getType();
        return m == Material.WATER || m == Material.LAVA;
    }

    @Override public boolean isSolid() { return getType().isSolid(); }

    @Override public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return (int) (StandInWorld.pos(x, y, z) ^ (StandInWorld.pos(x, y, z) >>> 32)) * 31 + world.hashCode(); }

    @Override public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + world.data(x, y, z).getAsString() + "}";
    }
}
