// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Chest extends Container {
    /** Only this chest's own 27 slots, even when it is half of a double chest. */
    Inventory getBlockInventory();
}
