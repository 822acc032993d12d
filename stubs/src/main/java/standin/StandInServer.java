/*
 * Stand-in, not Paper: the stand-in server. start resets the worlds and players, starts the main
 * thread (20 ticks a second) and the async pool, loads the plugin (from its jar, or from the class
 * path when there is none) and, on the main thread, calls onLoad, onEnable and then the plugin's
 * COMMANDS lifecycle handlers. stop disables the plugin (onDisable; its listeners, tasks and
 * services go) and stops the threads. One server runs at a time; Bukkit's statics reach it.
 */
package standin;

import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.math.Position;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.jspecify.annotations.Nullable;

public final class StandInServer implements Server {
    private static final Logger LOG = Logger.getLogger("Server");
    private static final List<PluginHandle> handles = new CopyOnWriteArrayList<>();
    private static volatile @Nullable StandInServer running;

    private final Path serverDir;
    private final PluginManager pluginManager = new StandInPluginManager();
    private final StandInServices services = new StandInServices();

    private StandInServer(Path serverDir) {
        this.serverDir = serverDir;
    }

    // ---- lifecycle -----------------------------------------------------------------------------

    /** Starts the server in serverDir with the plugin jar (null: the plugin on the class path). */
    public static synchronized StandInServer start(Path serverDir, @Nullable Path pluginJar) {
        if (running != null) {
            throw new IllegalStateException("The stand-in server is already running");
        }
        LogOutput.attach(LOG, "[Server] ");
        LogOutput.attachRoot();
        Permissions.clear();
        Events.clear();
        Dispatcher.clear();
        handles.clear();
        StandInServer server = new StandInServer(serverDir.toAbsolutePath());
        Bukkit.setServer(server);
        running = server;
        WorldState.reset();
        Players.reset();
        Ticker.start();
        onMain(() -> {
            try {
                PluginHandle handle = PluginLoading.load(server.serverDir, pluginJar);
                handles.add(handle);
                handle.logger.info("Loading server plugin " + handle.meta.getDisplayName());
                handle.plugin.onLoad();
                enable(handle);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Could not load plugin from " + (pluginJar == null ? "the class path" : pluginJar), t);
            }
            return null;
        });
        return server;
    }

    private static void enable(PluginHandle handle) {
        Plugin plugin = handle.plugin;
        handle.logger.info("Enabling " + handle.meta.getDisplayName());
        handle.enabled = true;
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + handle.meta.getDisplayName() + " (Is it up to date?)", t);
            disable(plugin);
            return;
        }
        Commands registrar = Dispatcher.registrar(plugin);
        ReloadableRegistrarEvent<Commands> event = new ReloadableRegistrarEvent<>() {
            @Override
            public Commands registrar() {
                return registrar;
            }

            @Override
            public Cause cause() {
                return Cause.INITIAL;
            }
        };
        // Only the INITIAL cause is ever given; nothing here runs the handlers again with the
        // RELOAD cause, as Paper does when data packs are reloaded.
        for (PluginHandle.Registration r : handle.lifecycle) {
            if (r.type() == LifecycleEvents.COMMANDS) {
                try {
                    ((LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>) r.handler()).run(event);
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, "Error in the commands handler of " + handle.meta.getDisplayName(), t);
                }
            }
        }
    }

    /** Disables a plugin: onDisable, then its listeners, tasks and services go. */
    static void disable(Plugin plugin) {
        PluginHandle handle = handle(plugin);
        if (handle == null || !handle.enabled) {
            return;
        }
        handle.logger.info("Disabling " + handle.meta.getDisplayName());
        handle.enabled = false;
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error occurred while disabling " + handle.meta.getDisplayName(), t);
        }
        Ticker.cancel(plugin, "grea");
        HandlerList.unregisterAll(plugin);
        StandInServer server = running;
        if (server != null) {
            server.services.unregisterAll(plugin);
        }
    }

    /** Disables the plugins on the main thread and stops the server's threads. */
    public static synchronized void stop() {
        if (running == null) {
            return;
        }
        onMain(() -> {
            for (PluginHandle h : handles) {
                disable(h.plugin);
            }
            return null;
        });
        Ticker.stop();
        running = null;
    }

    public static boolean isRunning() {
        return running != null;
    }

    private static @Nullable PluginHandle handle(Plugin plugin) {
        for (PluginHandle h : handles) {
            if (h.plugin == plugin) {
                return h;
            }
        }
        return null;
    }

    static List<Plugin> plugins() {
        List<Plugin> out = new ArrayList<>();
        for (PluginHandle h : handles) {
            out.add(h.plugin);
        }
        return out;
    }

    // ---- what the console and tests use --------------------------------------------------------

    /** Fires an event to the registered handlers, on the calling thread. */
    public static void fire(Event event) {
        Events.fire(event);
    }

    /** Runs the job on the main thread and waits for its result. */
    public static <T> T onMain(Callable<T> job) {
        return Ticker.onMain(job);
    }

    /** Sleeps at least minMillis, then waits until no scheduled one-shot task or main-thread job is pending. */
    public static void awaitIdle(long minMillis) {
        Ticker.awaitIdle(minMillis);
    }

    public static boolean isMainThread() {
        return Ticker.isMain();
    }

    /** Runs a command line (without its slash) as the sender, on the main thread; false for an unknown command. */
    public static boolean dispatch(CommandSender sender, String commandLine) {
        return onMain(() -> Dispatcher.execute(sender, commandLine));
    }

    /** The suggestion texts for the end of a partial command line (without its slash). */
    public static List<String> suggest(CommandSender sender, String partial) {
        Suggestions suggestions;
        try {
            suggestions = onMain(() -> Dispatcher.suggest(sender, partial)).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Suggestions for /" + partial + " failed", e);
        }
        return suggestions.getList().stream().map(Suggestion::getText).toList();
    }

    public Path serverDir() {
        return serverDir;
    }

    // ---- Server --------------------------------------------------------------------------------

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        // These version strings are constants built from the fixed Minecraft version below; Paper
        // reads them from the build it is running.
        return "stand-in (MC: " + getMinecraftVersion() + ")";
    }

    @Override
    public String getBukkitVersion() {
        return getMinecraftVersion() + "-R0.1-SNAPSHOT";
    }

    @Override
    public String getMinecraftVersion() {
        return "1.21.4";
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return ConsoleSender.INSTANCE;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return dispatch(sender, commandLine);
    }

    @Override
    public @Nullable World getWorld(String name) {
        return WorldState.world(name);
    }

    @Override
    public @Nullable World getWorld(UUID uid) {
        return WorldState.world(uid);
    }

    @Override
    public List<World> getWorlds() {
        return WorldState.worlds();
    }

    @Override
    public @Nullable Player getPlayer(String name) {
        Player exact = Players.player(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        Player found = null;
        for (Player p : Players.online()) {
            String n = p.getName().toLowerCase(Locale.ROOT);
            if (n.startsWith(prefix) && (found == null || n.length() < found.getName().length())) {
                found = p;
            }
        }
        return found;
    }

    @Override
    public @Nullable Player getPlayerExact(String name) {
        return Players.player(name);
    }

    @Override
    public @Nullable Player getPlayer(UUID id) {
        return Players.player(id);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Players.online();
    }

    @Override
    public BlockData createBlockData(String data) {
        return WorldState.createBlockData(data);
    }

    @Override
    public <T extends Keyed> @Nullable Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        return WorldState.tag(registry, tag, clazz);
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return Schedulers.GLOBAL;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return Schedulers.REGION;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return Schedulers.ASYNC;
    }

    @Override
    public boolean isPrimaryThread() {
        return Ticker.isMain();
    }

    @Override
    public boolean isGlobalTickThread() {
        return Ticker.isMain();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Location location) {
        return Ticker.isMain();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Location location, int squareRadiusChunks) {
        return Ticker.isMain();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Block block) {
        return Ticker.isMain();
    }

    @Override
    public boolean isOwnedByCurrentRegion(World world, Position position) {
        return Ticker.isMain();
    }

    @Override
    public boolean isOwnedByCurrentRegion(World world, Position position, int squareRadiusChunks) {
        return Ticker.isMain();
    }

    @Override
    public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        return Ticker.isMain();
    }

    @Override
    public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ, int squareRadiusChunks) {
        return Ticker.isMain();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        return Ticker.isMain();
    }
}
