/* Stand-in for Paper's org.bukkit.entity.ArmorStand, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.entity;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

public interface ArmorStand extends LivingEntity {
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, @Nullable ItemStack item);
}
