/* Stand-in for Paper's org.bukkit.event.entity.EntityDamageByEntityEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Delivered to EntityDamageEvent handlers (no handler list of its own). */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
