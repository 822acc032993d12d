// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jspecify.annotations.Nullable;

public class DoubleChest implements InventoryHolder {
    private final DoubleChestInventory inventory;

    public DoubleChest(DoubleChestInventory chest) {
        this.inventory = chest;
    }

    @Override public Inventory getInventory() { return inventory; }

    public @Nullable InventoryHolder getLeftSide() { return getLeftSide(true); }

    public @Nullable InventoryHolder getRightSide() { return getRightSide(true); }

    public @Nullable InventoryHolder getLeftSide(boolean useSnapshot) { return inventory.getLeftSide().getHolder(useSnapshot); }

    public @Nullable InventoryHolder getRightSide(boolean useSnapshot) { return inventory.getRightSide().getHolder(useSnapshot); }

    public Location getLocation() { return inventory.getLocation(); }

    public @Nullable World getWorld() { return getLocation().getWorld(); }

    public double getX() { return getLocation().getX(); }

    public double getY() { return getLocation().getY(); }

    public double getZ() { return getLocation().getZ(); }

    @Override public boolean equals(Object o) { return o instanceof DoubleChest d && d.inventory.equals(inventory); }

    @Override public int hashCode() { return inventory.hashCode(); }
}
