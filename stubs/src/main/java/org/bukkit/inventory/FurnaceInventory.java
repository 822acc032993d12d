// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.inventory;

import org.bukkit.block.Furnace;
import org.jspecify.annotations.Nullable;

public interface FurnaceInventory extends Inventory {
    @Nullable ItemStack getResult();

    @Nullable ItemStack getFuel();

    @Nullable ItemStack getSmelting();

    void setResult(@Nullable ItemStack stack);

    void setFuel(@Nullable ItemStack stack);

    void setSmelting(@Nullable ItemStack stack);

    @Override @Nullable Furnace getHolder();
}
