// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package io.papermc.paper.math;

public interface BlockPosition extends Position {
    @Override default double x() { return blockX(); }

    @Override default double y() { return blockY(); }

    @Override default double z() { return blockZ(); }

    @Override default boolean isBlock() { return true; }

    @Override default boolean isFine() { return false; }

    @Override default BlockPosition toBlock() { return this; }

    default BlockPosition offset(int x, int y, int z) {
        return Position.block(blockX() + x, blockY() + y, blockZ() + z);
    }
}
