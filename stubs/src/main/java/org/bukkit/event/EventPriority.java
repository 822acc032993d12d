/*
 * Stand-in for Bukkit's EventPriority, written from the plugin's calls; not copied or recalled
 * from Paper's source. Handlers run in declaration order, LOWEST first and MONITOR last.
 */
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
