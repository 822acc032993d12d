// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit;

import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.generator.WorldInfo;

public interface World extends WorldInfo {
    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getHighestBlockYAt(int x, int z);

    Block getHighestBlockAt(int x, int z);

    Chunk getChunkAt(int x, int z);

    Chunk getChunkAt(Location location);

    Chunk getChunkAt(Block block);

    boolean isChunkLoaded(int x, int z);

    boolean isChunkLoaded(Chunk chunk);

    Chunk[] getLoadedChunks();

    void loadChunk(int x, int z);

    boolean unloadChunk(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);

    default CompletableFuture<Chunk> getChunkAtAsync(Location location) {
        return getChunkAtAsync(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    default CompletableFuture<Chunk> getChunkAtAsync(Block block) {
        return getChunkAtAsync(block.getX() >> 4, block.getZ() >> 4);
    }

    Location getSpawnLocation();

    boolean setSpawnLocation(int x, int y, int z);

    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }
}
