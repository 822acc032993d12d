// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.inventory;

import org.bukkit.block.DecoratedPot;
import org.jspecify.annotations.Nullable;

public interface DecoratedPotInventory extends Inventory {
    void setItem(@Nullable ItemStack item);

    @Nullable ItemStack getItem();

    @Override @Nullable DecoratedPot getHolder();
}
