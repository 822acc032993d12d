/*
 * Stand-in, not Paper: the services manager. load gives the provider of the highest priority,
 * the earliest registered among equals.
 */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.jspecify.annotations.Nullable;

final class StandInServices implements ServicesManager {
    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit's own services manager, registering here fires no ServiceRegisterEvent,
        // and unregistering fires no ServiceUnregisterEvent either.
        registrations.add(new Registration(service, provider, plugin, priority));
    }

    @Override
    public <T> @Nullable T load(Class<T> service) {
        Registration best = null;
        for (Registration r : registrations) {
            if (r.service() == service && (best == null || r.priority().compareTo(best.priority()) > 0)) {
                best = r;
            }
        }
        return best == null ? null : service.cast(best.provider());
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(r -> r.plugin() == plugin);
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        registrations.removeIf(r -> r.service() == service && r.provider() == provider);
    }

    @Override
    public boolean isProvidedFor(Class<?> service) {
        return load(service) != null;
    }
}
