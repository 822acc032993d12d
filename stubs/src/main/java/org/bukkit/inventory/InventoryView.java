// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.jspecify.annotations.Nullable;

/** Raw slots count the top inventory first, then the bottom (player) inventory. */
public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    void setItem(int slot, @Nullable ItemStack item);

    @Nullable ItemStack getItem(int slot);

    void setCursor(@Nullable ItemStack item);

    ItemStack getCursor();

    @Nullable Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);

    int countSlots();
}
