/* Stand-in for Paper's org.bukkit.entity.Creeper, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.entity;

public interface Creeper extends Monster {
}
