/*
 * Stand-in for Bukkit's Cancellable, written from the plugin's calls; not copied or recalled from
 * Paper's source.
 */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
