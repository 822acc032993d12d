/* Stand-in for Paper's org.bukkit.entity.LivingEntity, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.entity;

import org.jspecify.annotations.Nullable;

public interface LivingEntity extends Entity {
    double getHealth();

    void setHealth(double health);

    @Nullable Player getKiller();

    void setKiller(@Nullable Player killer);
}
