/*
 * Stand-in for Paper's EntityScheduler, written from the plugin's calls; not copied or recalled
 * from Paper's source. The methods returning a task return null when the entity is already gone.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

public interface EntityScheduler {
    boolean execute(Plugin plugin, Runnable run, @Nullable Runnable retired, long delay);

    @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired);

    @Nullable ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired,
                                       long delayTicks);

    @Nullable ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired,
                                           long initialDelayTicks, long periodTicks);
}
