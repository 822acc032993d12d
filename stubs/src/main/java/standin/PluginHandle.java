/*
 * Stand-in, not Paper: what the stand-in server keeps for one loaded plugin (its meta, data folder,
 * loggers, class loader, enabled flag and lifecycle handlers). JavaPlugin's constructor claims the
 * handle the loader prepared for it.
 */
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

public final class PluginHandle {
    static final ThreadLocal<PluginHandle> CONSTRUCTING = new ThreadLocal<>();

    public record Registration(LifecycleEventType<?, ?, ?> type, LifecycleEventHandler<?> handler) {
    }

    public final PluginMeta meta;
    public final File dataFolder;
    public final Logger logger;
    public final ComponentLogger componentLogger;
    public final ClassLoader classLoader;
    /** Where resources are read: the plugin jar, or the class path when there is none. */
    private final @Nullable URLClassLoader jar;
    /** The jar's path, or "the class path". */
    public final String source;
    final List<Registration> lifecycle = new CopyOnWriteArrayList<>();
    volatile boolean enabled;
    @Nullable Plugin plugin;

    PluginHandle(PluginMeta meta, File dataFolder, Logger logger, ClassLoader classLoader,
                 @Nullable URLClassLoader jar, String source) {
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.componentLogger = ComponentLogger.logger(meta.getName());
        this.classLoader = classLoader;
        this.jar = jar;
        this.source = source;
    }

    /** The handle for the JavaPlugin being constructed by the loader. */
    public static PluginHandle claim() {
        PluginHandle handle = CONSTRUCTING.get();
        if (handle == null) {
            throw new IllegalStateException("A JavaPlugin can only be created by the stand-in server's plugin loader");
        }
        CONSTRUCTING.remove();
        return handle;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public @Nullable URL resource(String name) {
        return jar != null ? jar.findResource(name) : classLoader.getResource(name);
    }

    public LifecycleEventManager<Plugin> lifecycleManager() {
        return new LifecycleEventManager<>() {
            @Override
            public <E extends LifecycleEvent> void registerEventHandler(
                    LifecycleEventType<? super Plugin, ? extends E, ?> eventType,
                    LifecycleEventHandler<? super E> eventHandler) {
                lifecycle.add(new Registration(eventType, eventHandler));
            }
        };
    }
}
