// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.JukeboxInventory;
import org.jspecify.annotations.Nullable;

public interface Jukebox extends TileState, BlockInventoryHolder {
    Material getPlaying();

    void setPlaying(@Nullable Material record);

    boolean hasRecord();

    ItemStack getRecord();

    void setRecord(@Nullable ItemStack record);

    @Override JukeboxInventory getInventory();

    JukeboxInventory getSnapshotInventory();
}
