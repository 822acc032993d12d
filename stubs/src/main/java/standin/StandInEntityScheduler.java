/*
 * Stand-in, not Paper: an entity's scheduler. Its tasks run on the main thread while the entity is
 * valid; once it is not, a pending task ends and its retired callback runs instead. Scheduling for
 * an entity that is already gone returns null (and runs nothing), as on Paper.
 */
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

public final class StandInEntityScheduler implements EntityScheduler {
    private final Entity entity;

    public StandInEntityScheduler(Entity entity) {
        this.entity = entity;
    }

    private @Nullable ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired,
                                             long delay, long period) {
        if (!entity.isValid()) {
            return null;
        }
        return Ticker.onTick('e', plugin, task, delay, period, entity, retired);
    }

    @Override
    public boolean execute(Plugin plugin, Runnable run, @Nullable Runnable retired, long delay) {
        return schedule(plugin, t -> run.run(), retired, Math.max(1, delay), 0) != null;
    }

    @Override
    public @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired) {
        return schedule(plugin, task, retired, 1, 0);
    }

    @Override
    public @Nullable ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired,
                                              long delayTicks) {
        Schedulers.positive(delayTicks, "Delay ticks");
        return schedule(plugin, task, retired, delayTicks, 0);
    }

    @Override
    public @Nullable ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task,
                                                  @Nullable Runnable retired, long initialDelayTicks,
                                                  long periodTicks) {
        Schedulers.positive(initialDelayTicks, "Initial delay ticks");
        Schedulers.positive(periodTicks, "Period ticks");
        return schedule(plugin, task, retired, initialDelayTicks, periodTicks);
    }
}
