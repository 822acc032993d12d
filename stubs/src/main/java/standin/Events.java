/*
 * Stand-in, not Paper: the registry of event handlers. registerEvents finds a listener's
 * @EventHandler methods; fire calls the handlers whose parameter type accepts the event and shares
 * its handler list (see listOwner), in EventPriority order (registration order within a priority),
 * on the calling thread, skipping a cancelled event for ignoreCancelled handlers. A handler's
 * exception is logged, not passed on.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

public final class Events {
    public record Handler(Listener listener, Plugin plugin, Method method, Class<?> type, EventPriority priority,
                          boolean ignoreCancelled) {
    }

    private static final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private Events() {
    }

    public static void register(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation == null || m.isBridge() || m.isSynthetic()) {
                continue;
            }
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getPluginMeta().getDisplayName()
                        + " attempted to register an invalid EventHandler method signature \"" + m + "\" in "
                        + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(listener, plugin, m, m.getParameterTypes()[0], annotation.priority(),
                    annotation.ignoreCancelled()));
        }
    }

    public static void unregister(Predicate<Handler> which) {
        handlers.removeIf(which);
    }

    static void clear() {
        handlers.clear();
    }

    public static void fire(Event event) {
        List<Handler> matching = new ArrayList<>();
        Class<?> list = listOwner(event.getClass());
        for (Handler h : handlers) {
            Class<?> handlerList = listOwner(h.type());
            if (h.type().isInstance(event) && (handlerList == null || handlerList == list)) {
                matching.add(h);
            }
        }
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler h : matching) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin().getPluginMeta().getDisplayName(), cause);
            }
        }
    }

    /**
     * As on Bukkit, a handler sees the events of its parameter type's handler list: the nearest class
     * (from the type up) that declares a static getHandlerList. So BlockMultiPlaceEvent reaches
     * BlockPlaceEvent handlers, but BlockSpreadEvent (which has its own list) does not reach
     * BlockFormEvent handlers. A type with no list anywhere falls back to instanceof.
     */
    private static @Nullable Class<?> listOwner(Class<?> type) {
        return OWNERS.computeIfAbsent(type, t -> {
            for (Class<?> c = t; c != null && c != Event.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals("getHandlerList") && m.getParameterCount() == 0
                            && java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                        return Optional.of(c);
                    }
                }
            }
            return Optional.empty();
        }).orElse(null);
    }

    private static final Map<Class<?>, Optional<Class<?>>> OWNERS = new ConcurrentHashMap<>();
}
