// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package io.papermc.paper.math;

record BlockPositionImpl(int blockX, int blockY, int blockZ) implements BlockPosition {
}
