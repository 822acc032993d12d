/*
 * Stand-in for Bukkit's ServicesManager, written from the plugin's calls; not copied or recalled
 * from Paper's source. standin.StandInServices implements it.
 */
package org.bukkit.plugin;

import org.jspecify.annotations.Nullable;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The provider of the highest priority, the earliest registered among equals; null if none. */
    <T> @Nullable T load(Class<T> service);

    void unregisterAll(Plugin plugin);

    void unregister(Class<?> service, Object provider);

    boolean isProvidedFor(Class<?> service);
}
