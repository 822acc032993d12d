package me.fennoto.justlogs;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/**
 * {@link Scheduler} on Paper's region-aware schedulers, which Paper and Folia both provide: the
 * global region scheduler for untied work, the entity and region schedulers for world access, and
 * the async scheduler for everything off the tick.
 */
public final class PaperScheduler implements Scheduler {

    /** One tick at the nominal 20 ticks per second; the async scheduler counts in milliseconds. */
    private static final long MS_PER_TICK = 50L;

    private final Plugin plugin;

    public PaperScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runGlobal(Runnable task) {
        Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
    }

    @Override
    public void runForEntity(Entity entity, Runnable task, @Nullable Runnable retired) {
        // Paper returns null, and never calls retired, when the entity is already gone, so that
        // case runs retired here on the calling thread.
        ScheduledTask scheduled = entity.getScheduler().run(plugin, t -> task.run(), retired);
        if (scheduled == null && retired != null) {
            retired.run();
        }
    }

    @Override
    public void runAtRegion(World world, int chunkX, int chunkZ, Runnable task) {
        Bukkit.getRegionScheduler().run(plugin, world, chunkX, chunkZ, t -> task.run());
    }

    @Override
    public void runAsync(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    @Override
    public void runLater(Runnable task, long delayTicks) {
        // The global scheduler rejects delays below one tick, so 0 means the next tick.
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1L, delayTicks));
    }

    @Override
    public Runnable runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
        // Both the first delay and the period must be at least one tick here.
        ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(),
                Math.max(1L, delayTicks), Math.max(1L, periodTicks));
        return scheduled::cancel;
    }

    @Override
    public Runnable runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
        // The async scheduler allows no first delay but needs a positive period.
        ScheduledTask scheduled = Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(),
                Math.max(0L, delayTicks) * MS_PER_TICK, Math.max(1L, periodTicks) * MS_PER_TICK,
                TimeUnit.MILLISECONDS);
        return scheduled::cancel;
    }
}
