// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.jspecify.annotations.Nullable;

/** Slots: 0-8 hotbar, 9-35 storage, 36 feet, 37 legs, 38 chest, 39 head, 40 off hand. */
public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    void setItemInMainHand(@Nullable ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(@Nullable ItemStack item);

    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, @Nullable ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Nullable ItemStack[] getArmorContents();

    @Override @Nullable HumanEntity getHolder();
}
