/* Stand-in for Paper's org.bukkit.entity.HumanEntity, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jspecify.annotations.Nullable;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    /** The open view; with nothing open, the player's own inventory view (its type is CRAFTING). */
    InventoryView getOpenInventory();

    @Nullable InventoryView openInventory(Inventory inventory);

    void closeInventory();

    ItemStack getItemOnCursor();

    void setItemOnCursor(@Nullable ItemStack item);
}
