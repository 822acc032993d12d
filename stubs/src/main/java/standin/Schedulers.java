/*
 * Stand-in, not Paper: the global region, region and async schedulers of the stand-in server, on
 * Ticker. The global and region schedulers run on the one main thread; delays are in ticks.
 */
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

final class Schedulers {
    private Schedulers() {
    }

    static void positive(long value, String what) {
        if (value < 1) {
            throw new IllegalArgumentException(what + " may not be <= 0");
        }
    }

    static final GlobalRegionScheduler GLOBAL = new GlobalRegionScheduler() {
        @Override
        public void execute(Plugin plugin, Runnable run) {
            run(plugin, t -> run.run());
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return Ticker.onTick('g', plugin, task, 1, 0, null, null);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            positive(delayTicks, "Delay ticks");
            return Ticker.onTick('g', plugin, task, delayTicks, 0, null, null);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                           long periodTicks) {
            positive(initialDelayTicks, "Initial delay ticks");
            positive(periodTicks, "Period ticks");
            return Ticker.onTick('g', plugin, task, initialDelayTicks, periodTicks, null, null);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            Ticker.cancel(plugin, "g");
        }
    };

    /**
     * Each method here ignores the world and chunk it is given and passes the task to
     * Ticker.onTick under the 'r' tag, on the one main thread. Paper's RegionScheduler runs the
     * task on the region that owns that chunk.
     */
    static final RegionScheduler REGION = new RegionScheduler() {
        @Override
        public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
            run(plugin, world, chunkX, chunkZ, t -> run.run());
        }

        @Override
        public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
            return Ticker.onTick('r', plugin, task, 1, 0, null, null);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ,
                                        Consumer<ScheduledTask> task, long delayTicks) {
            positive(delayTicks, "Delay ticks");
            return Ticker.onTick('r', plugin, task, delayTicks, 0, null, null);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ,
                                            Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            positive(initialDelayTicks, "Initial delay ticks");
            positive(periodTicks, "Period ticks");
            return Ticker.onTick('r', plugin, task, initialDelayTicks, periodTicks, null, null);
        }
    };

    static final AsyncScheduler ASYNC = new AsyncScheduler() {
        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return Ticker.async(plugin, task, 0, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            if (delay < 0) {
                throw new IllegalArgumentException("Delay may not be < 0");
            }
            return Ticker.async(plugin, task, delay, 0, unit);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay,
                                            long period, TimeUnit unit) {
            if (initialDelay < 0) {
                throw new IllegalArgumentException("Initial delay may not be < 0");
            }
            positive(period, "Period");
            return Ticker.async(plugin, task, initialDelay, period, unit);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            Ticker.cancel(plugin, "a");
        }
    };
}
