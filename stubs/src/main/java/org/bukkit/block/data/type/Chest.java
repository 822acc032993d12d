// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Chest extends Directional {
    Type getType();

    void setType(Type type);

    enum Type { SINGLE, LEFT, RIGHT }
}
