/* Stand-in for Paper's org.bukkit.entity.TNTPrimed, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.entity;

import org.jspecify.annotations.Nullable;

public interface TNTPrimed extends Entity {
    @Nullable Entity getSource();

    void setSource(@Nullable Entity source);

    int getFuseTicks();

    void setFuseTicks(int ticks);
}
