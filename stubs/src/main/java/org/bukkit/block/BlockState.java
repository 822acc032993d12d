// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.jspecify.annotations.Nullable;

public interface BlockState {
    Block getBlock();

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    @Nullable Location getLocation(@Nullable Location loc);

    Chunk getChunk();

    boolean isPlaced();

    BlockState copy();

    boolean update();

    boolean update(boolean force);

    boolean update(boolean force, boolean applyPhysics);
}
