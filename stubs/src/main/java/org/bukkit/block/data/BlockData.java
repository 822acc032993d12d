// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    /** The full state, e.g. "minecraft:oak_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]". */
    String getAsString();

    /** With hideUnspecified, data parsed from a string shows only the properties that string named. */
    String getAsString(boolean hideUnspecified);

    /** True when every property this data names explicitly (or all, for unparsed data) matches {@code data}. */
    boolean matches(BlockData data);

    BlockData merge(BlockData data);

    BlockData clone();
}
