/*
 * Stand-in for Bukkit's ServicePriority, written from the plugin's calls; not copied or recalled
 * from Paper's source.
 */
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
