// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit;

import net.kyori.adventure.key.Key;

public interface Keyed extends net.kyori.adventure.key.Keyed {
    NamespacedKey getKey();

    @Override
    default Key key() {
        return getKey();
    }
}
