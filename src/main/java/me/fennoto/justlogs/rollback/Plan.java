package me.fennoto.justlogs.rollback;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.fennoto.justlogs.Scheduler;
import me.fennoto.justlogs.model.Category;

/**
 * A prepared revert of either kind. Both {@link RollbackPlan} (convergent
 * block state) and {@link ContainerPlan} (additive deltas) apply through
 * {@link ChunkRunner} jobs under a budget.
 */
public interface Plan {

    /** How many changes this plan holds. */
    int blocks();

    /** Chunks it touches. */
    int chunkCount();

    /** Journal row ids covered by this plan. */
    List<Long> rowIds();

    /** Block state or container delta. */
    Category category();

    /**
     * Applies the plan with a budget of {@code msPerTick} per tick.
     */
    CompletableFuture<ApplyResult> apply(Scheduler scheduler, int msPerTick);
}
