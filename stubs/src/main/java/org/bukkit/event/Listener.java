/*
 * Stand-in for Bukkit's Listener marker interface, written from the plugin's calls; not copied or
 * recalled from Paper's source.
 */
package org.bukkit.event;

public interface Listener {
}
