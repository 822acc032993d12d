// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.block;

import org.bukkit.inventory.FurnaceInventory;

public interface Furnace extends Container {
    @Override FurnaceInventory getInventory();

    @Override FurnaceInventory getSnapshotInventory();
}
