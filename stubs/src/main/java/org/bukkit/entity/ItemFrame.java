/* Stand-in for Paper's org.bukkit.entity.ItemFrame, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

public interface ItemFrame extends Hanging {
    ItemStack getItem();

    void setItem(@Nullable ItemStack item);

    void setItem(@Nullable ItemStack item, boolean playSound);
}
