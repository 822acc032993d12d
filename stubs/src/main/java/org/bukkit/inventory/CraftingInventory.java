// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.inventory;

import org.jspecify.annotations.Nullable;

/** Slot 0 is the result, the rest the grid. */
public interface CraftingInventory extends Inventory {
    @Nullable ItemStack getResult();

    @Nullable ItemStack[] getMatrix();

    void setResult(@Nullable ItemStack newResult);

    void setMatrix(@Nullable ItemStack[] contents);

    @Nullable Recipe getRecipe();
}
