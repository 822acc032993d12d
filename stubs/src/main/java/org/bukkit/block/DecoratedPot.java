// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.block;

import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.DecoratedPotInventory;

public interface DecoratedPot extends TileState, BlockInventoryHolder {
    @Override DecoratedPotInventory getInventory();

    DecoratedPotInventory getSnapshotInventory();
}
