// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package io.papermc.paper.math;

import org.bukkit.Location;
import org.bukkit.World;

public interface Position {
    int blockX();

    int blockY();

    int blockZ();

    double x();

    double y();

    double z();

    boolean isBlock();

    boolean isFine();

    BlockPosition toBlock();

    default Location toLocation(World world) {
        return new Location(world, x(), y(), z());
    }

    static BlockPosition block(int x, int y, int z) {
        return new BlockPositionImpl(x, y, z);
    }

    static BlockPosition block(Location location) {
        return new BlockPositionImpl(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    static FinePosition fine(double x, double y, double z) {
        return new FinePositionImpl(x, y, z);
    }

    static FinePosition fine(Location location) {
        return new FinePositionImpl(location.getX(), location.getY(), location.getZ());
    }
}
