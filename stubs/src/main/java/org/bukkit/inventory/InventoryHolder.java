// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
