// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.inventory;

import org.bukkit.block.ChiseledBookshelf;
import org.jspecify.annotations.Nullable;

public interface ChiseledBookshelfInventory extends Inventory {
    @Override @Nullable ChiseledBookshelf getHolder();
}
