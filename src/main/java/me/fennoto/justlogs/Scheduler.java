package me.fennoto.justlogs;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.jspecify.annotations.Nullable;

/**
 * The scheduler boundary. Paper runs everything on one main thread; Folia splits the
 * world into regions that tick in parallel, so there is no global tick — block
 * changes, entity state and chunk data each require the scheduler that owns the
 * touched region. Every part of the plugin goes through this interface instead of
 * {@code Bukkit.getScheduler()}, which keeps both servers behind one code path.
 */
public interface Scheduler {

    /** Global/main thread. Only for work that is not tied to a location (config, commands). */
    void runGlobal(Runnable task);

    /**
     * Region thread owning an entity. Runs {@code task} if the entity is still alive,
     * otherwise {@code retired}. Required for anything that reads or writes entity
     * state on Folia.
     */
    void runForEntity(Entity entity, Runnable task, @Nullable Runnable retired);

    /** Region thread owning the location. Required for block and chunk access on Folia. */
    void runAtRegion(World world, int chunkX, int chunkZ, Runnable task);

    /** Off-tick work: database, filesystem, HTTP, bStats. */
    void runAsync(Runnable task);

    /** Delayed global-thread task. Prefer an entity/region scheduler where possible. */
    void runLater(Runnable task, long delayTicks);

    /** Repeating global-thread task; cancel via the returned handle. */
    Runnable runGlobalTimer(Runnable task, long delayTicks, long periodTicks);

    /** Repeating async task; cancel via the returned handle. */
    Runnable runAsyncTimer(Runnable task, long delayTicks, long periodTicks);
}
