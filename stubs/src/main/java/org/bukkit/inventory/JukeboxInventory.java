// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.inventory;

import org.bukkit.block.Jukebox;
import org.jspecify.annotations.Nullable;

public interface JukeboxInventory extends Inventory {
    void setRecord(@Nullable ItemStack item);

    @Nullable ItemStack getRecord();

    @Override @Nullable Jukebox getHolder();
}
