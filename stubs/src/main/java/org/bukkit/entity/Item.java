/* Stand-in for Paper's org.bukkit.entity.Item, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

public interface Item extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    @Nullable UUID getThrower();

    void setThrower(@Nullable UUID thrower);
}
