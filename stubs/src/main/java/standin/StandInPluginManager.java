/*
 * Stand-in, not Paper: the plugin manager over the stand-in server's loaded plugins.
 */
package standin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.jspecify.annotations.Nullable;

/**
 * Looks plugins up among those StandInServer.start loaded; disabling goes through
 * StandInServer.disable, which fires no PluginDisableEvent as Paper's manager does.
 */
final class StandInPluginManager implements PluginManager {
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Events.register(listener, plugin);
    }

    @Override
    public void callEvent(Event event) {
        Events.fire(event);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        StandInServer.disable(plugin);
    }

    @Override
    public @Nullable Plugin getPlugin(String name) {
        for (Plugin p : getPlugins()) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return StandInServer.plugins().toArray(Plugin[]::new);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public boolean isPluginEnabled(@Nullable Plugin plugin) {
        return plugin != null && plugin.isEnabled();
    }
}
