/* Stand-in for Paper's org.bukkit.entity.minecart.RideableMinecart, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.entity.minecart;

import org.bukkit.entity.Minecart;

public interface RideableMinecart extends Minecart {
}
