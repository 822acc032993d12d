package me.fennoto.justlogs.rollback;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import me.fennoto.justlogs.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Runs per-chunk jobs with a wall-clock budget per tick. Chunks are loaded
 * asynchronously, then each job runs on its own region thread; when the tick
 * budget is spent, the chain continues next tick. Shared by the block applier
 * and the container plan.
 */
final class ChunkRunner {

    /** Per-chunk work; the counters are shared across the whole operation. */
    interface Work {
        void run(World world, AtomicInteger changed, AtomicInteger skipped);
    }

    /**
     * size is added to skipped when the world or chunk cannot be loaded.
     */
    record Job(String world, int chunkX, int chunkZ, int size, Work work) {}

    private final Scheduler scheduler;
    private final int msPerTick;
    private final List<Job> jobs;
    private final AtomicInteger changed = new AtomicInteger();
    private final AtomicInteger skipped = new AtomicInteger();
    private final AtomicInteger chunksDone = new AtomicInteger();
    private final CompletableFuture<ApplyResult> done = new CompletableFuture<>();

    private ChunkRunner(Scheduler scheduler, int msPerTick, List<Job> jobs) {
        this.scheduler = scheduler;
        this.msPerTick = msPerTick;
        this.jobs = jobs;
    }

    static CompletableFuture<ApplyResult> run(Scheduler scheduler, int msPerTick, List<Job> jobs) {
        ChunkRunner runner = new ChunkRunner(scheduler, msPerTick, jobs);
        runner.step(0, 0L);
        return runner.done;
    }

    /**
     * usedNanos counts only time spent inside jobs since the last tick break; waiting for chunk
     * loads is not counted.
     */
    private void step(int index, long usedNanos) {
        if (index >= jobs.size()) {
            done.complete(new ApplyResult(changed.get(), skipped.get(), chunksDone.get()));
            return;
        }
        Job job = jobs.get(index);
        World world = Bukkit.getWorld(job.world());
        if (world == null) {
            skipped.addAndGet(job.size());
            step(index + 1, usedNanos);
            return;
        }
        world.getChunkAtAsync(job.chunkX(), job.chunkZ()).whenComplete((chunk, err) -> {
            if (err != null || chunk == null) {
                skipped.addAndGet(job.size());
                next(index, usedNanos);
                return;
            }
            scheduler.runAtRegion(world, job.chunkX(), job.chunkZ(), () -> {
                long started = System.nanoTime();
                try {
                    job.work().run(world, changed, skipped);
                    chunksDone.incrementAndGet();
                } catch (RuntimeException e) {
                    // A failing job ends the whole operation: the remaining jobs never run and no
                    // counts are reported.
                    done.completeExceptionally(e);
                    return;
                }
                next(index, usedNanos + (System.nanoTime() - started));
            });
        });
    }

    private void next(int index, long usedNanos) {
        // Checked after a job, so the last job may overrun. With msPerTick 5 the limit is
        // 5,000,000 ns; the long literal avoids int overflow above 2147 ms.
        if (usedNanos >= msPerTick * 1_000_000L) {
            scheduler.runLater(() -> step(index + 1, 0L), 1L);
        } else {
            step(index + 1, usedNanos);
        }
    }
}
