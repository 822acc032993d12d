/*
 * Stand-in for Bukkit's HandlerList, written from the plugin's calls; not copied or recalled from
 * Paper's source. The handlers of all events live in one registry (standin.Events), so an event's
 * own HandlerList instance holds nothing; the static unregister calls work on that registry.
 */
package org.bukkit.event;

import org.bukkit.plugin.Plugin;

import standin.Events;

public final class HandlerList {
    public HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        Events.unregister(h -> h.listener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        Events.unregister(h -> h.plugin() == plugin);
    }
}
