// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.jspecify.annotations.Nullable;

public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    @Nullable Location getLocation(@Nullable Location loc);

    Chunk getChunk();

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    BlockState getState();

    BlockState getState(boolean useSnapshot);

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    Block getRelative(BlockFace face, int distance);

    @Nullable BlockFace getFace(Block block);

    boolean isEmpty();

    boolean isLiquid();

    boolean isSolid();
}
