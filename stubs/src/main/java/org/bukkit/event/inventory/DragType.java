/* Stand-in for Paper's org.bukkit.event.inventory.DragType, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.inventory;

public enum DragType { SINGLE, EVEN }
