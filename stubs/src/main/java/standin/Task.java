/*
 * Stand-in, not Paper: one scheduled task of the stand-in server (main-thread or async), with
 * Paper's ScheduledTask states. A one-shot task counts as pending work (Ticker.busy) from the moment
 * it is scheduled until it has run or been cancelled; a repeating task only while it runs.
 */
package standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

final class Task implements ScheduledTask {
    /** 'g' global, 'r' region, 'e' entity, 'a' async. */
    final char kind;
    final Plugin plugin;
    private final Consumer<ScheduledTask> body;
    /** Ticks (main thread) or milliseconds (async) between runs; 0 for a one-shot task. */
    final long period;
    /** For main-thread tasks: the tick it runs next. */
    long due;
    /** For entity tasks: the entity, and what runs instead once it is gone. */
    final @Nullable Entity entity;
    final @Nullable Runnable retired;
    /** For async tasks: the timer's handle. */
    volatile @Nullable Future<?> future;
    private ExecutionState state = ExecutionState.IDLE;

    Task(char kind, Plugin plugin, Consumer<ScheduledTask> body, long period, @Nullable Entity entity,
         @Nullable Runnable retired) {
        this.kind = kind;
        this.plugin = plugin;
        this.body = body;
        this.period = period;
        this.entity = entity;
        this.retired = retired;
        if (period <= 0) {
            Ticker.busy.incrementAndGet();
        }
    }

    @Override
    public Plugin getOwningPlugin() {
        return plugin;
    }

    @Override
    public boolean isRepeatingTask() {
        return period > 0;
    }

    @Override
    public synchronized ExecutionState getExecutionState() {
        return state;
    }

    /** Runs the body once, unless cancelled or already running. */
    void run() {
        synchronized (this) {
            if (state != ExecutionState.IDLE) {
                return;
            }
            state = ExecutionState.RUNNING;
        }
        if (period > 0) {
            Ticker.busy.incrementAndGet();
        }
        try {
            body.accept(this);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while executing a task of " + plugin.getName(), t);
        } finally {
            synchronized (this) {
                state = state == ExecutionState.CANCELLED_RUNNING ? ExecutionState.CANCELLED
                        : period > 0 ? ExecutionState.IDLE : ExecutionState.FINISHED;
            }
            Ticker.busy.decrementAndGet();
        }
    }

    /** The entity is gone: the task ends and its retired callback runs instead. */
    void retire() {
        if (cancel() == CancelledState.CANCELLED_BY_CALLER && retired != null) {
            try {
                retired.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred in a retired callback of " + plugin.getName(), t);
            }
        }
    }

    @Override
    public synchronized CancelledState cancel() {
        switch (state) {
            case IDLE -> {
                state = ExecutionState.CANCELLED;
                Future<?> f = future;
                if (f != null) {
                    f.cancel(false);
                }
                if (period <= 0) {
                    Ticker.busy.decrementAndGet();
                }
                return CancelledState.CANCELLED_BY_CALLER;
            }
            case RUNNING -> {
                if (period <= 0) {
                    return CancelledState.RUNNING;
                }
                state = ExecutionState.CANCELLED_RUNNING;
                Future<?> f = future;
                if (f != null) {
                    f.cancel(false);
                }
                return CancelledState.NEXT_RUNS_CANCELLED;
            }
            case CANCELLED_RUNNING -> {
                return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
            }
            case CANCELLED -> {
                return CancelledState.CANCELLED_ALREADY;
            }
            default -> {
                return CancelledState.ALREADY_EXECUTED;
            }
        }
    }
}
