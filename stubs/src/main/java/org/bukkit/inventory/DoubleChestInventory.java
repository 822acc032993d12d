// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.block.DoubleChest;
import org.jspecify.annotations.Nullable;

public interface DoubleChestInventory extends Inventory {
    Inventory getLeftSide();

    Inventory getRightSide();

    @Override @Nullable DoubleChest getHolder();

    @Override Location getLocation();
}
