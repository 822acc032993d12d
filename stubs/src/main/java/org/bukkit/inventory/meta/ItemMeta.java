// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.jspecify.annotations.Nullable;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    @Nullable Component displayName();

    void displayName(@Nullable Component displayName);

    boolean hasLore();

    @Nullable List<Component> lore();

    void lore(@Nullable List<? extends Component> lore);

    ItemMeta clone();
}
