// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package io.papermc.paper.math;

public interface FinePosition extends Position {
    @Override default int blockX() { return (int) Math.floor(x()); }

    @Override default int blockY() { return (int) Math.floor(y()); }

    @Override default int blockZ() { return (int) Math.floor(z()); }

    @Override default boolean isBlock() { return false; }

    @Override default boolean isFine() { return true; }

    @Override default BlockPosition toBlock() { return Position.block(blockX(), blockY(), blockZ()); }
}
