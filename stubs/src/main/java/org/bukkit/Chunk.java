// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit;

import org.bukkit.block.Block;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    Block getBlock(int x, int y, int z);

    boolean isLoaded();

    boolean load();

    boolean unload();

    default long getChunkKey() {
        return getChunkKey(getX(), getZ());
    }

    static long getChunkKey(int x, int z) {
        return (long) x & 0xffffffffL | ((long) z & 0xffffffffL) << 32;
    }

    static long getChunkKey(Location location) {
        return getChunkKey(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }
}
