/*
 * Stand-in for Bukkit's PluginManager, written from the plugin's calls; not copied or recalled from
 * Paper's source. standin.StandInPluginManager implements it.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.jspecify.annotations.Nullable;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    void disablePlugin(Plugin plugin);

    @Nullable Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(@Nullable Plugin plugin);
}
