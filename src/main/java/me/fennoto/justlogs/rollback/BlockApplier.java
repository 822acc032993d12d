/*
 * Turns a RollbackPlan into one ChunkRunner job per chunk and returns ChunkRunner's future of the
 * totals. Each job sets block data in two upward passes without physics, then restores any stored
 * sign or container snapshot. Material strings are parsed through a cache shared by all jobs of
 * one apply call, and an unparsable target is counted as skipped instead of failing the run.
 */
package me.fennoto.justlogs.rollback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import me.fennoto.justlogs.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/**
 * Applies a prepared {@link RollbackPlan} to the live world, one
 * {@link ChunkRunner} job per chunk.
 *
 * <p>Within a chunk, placements arrive sorted by ascending Y. Physics is
 * silenced via {@code setBlockData(data, false)}.
 */
public final class BlockApplier {

    private BlockApplier() {}

    /**
     * @param msPerTick the time budget per tick
     */
    public static CompletableFuture<ApplyResult> apply(Scheduler scheduler, int msPerTick, RollbackPlan plan) {
        // One cache across every job, so a material parses once per run.
        Map<String, BlockData> parsed = new HashMap<>();
        List<ChunkRunner.Job> jobs = new ArrayList<>(plan.chunks().size());
        for (RollbackPlan.ChunkChanges chunk : plan.chunks()) {
            // Each job gets its chunk coordinates and the chunk's change count. The callback
            // receives the world plus the changed and skipped counters that ChunkRunner supplies.
            jobs.add(new ChunkRunner.Job(chunk.world(), chunk.chunkX(), chunk.chunkZ(),
                    chunk.changes().size(),
                    (world, changed, skipped) -> applyChunk(world, chunk, changed, skipped, parsed)));
        }
        return ChunkRunner.run(scheduler, msPerTick, jobs);
    }

    /**
     * Replays one chunk in two passes: air and occluding blocks first, in
     * ascending Y, then the non-occluding rest, so those land on support.
     */
    private static void applyChunk(World world, RollbackPlan.ChunkChanges chunk, AtomicInteger changed,
                                   AtomicInteger skipped, Map<String, BlockData> parsed) {
        // Non-occluding blocks, such as a torch, are held back here. RollbackPlan.build sorts the
        // changes by ascending Y, so both passes keep that upward order.
        List<RollbackPlan.Change> second = new ArrayList<>();
        for (RollbackPlan.Change c : chunk.changes()) {
            BlockData data = blockData(c, parsed);
            if (data == null) {
                // An unparsable target is counted here and never reaches set.
                skipped.incrementAndGet();
            } else if (data.getMaterial().isAir() || data.getMaterial().isOccluding()) {
                set(world, c, data, changed); // first pass: air and solids, upward
            } else {
                second.add(c);
            }
        }
        // This second lookup hits the entry cached in the first loop, so the data is never null.
        for (RollbackPlan.Change c : second) {
            set(world, c, blockData(c, parsed), changed); // second pass: non-occluding blocks
        }
    }

    /** Places one change; a position outside the world's height range is left alone. */
    private static void set(World world, RollbackPlan.Change c, BlockData data, AtomicInteger changed) {
        // Max height is exclusive. With a range of -64 to 320, y = 320 returns early, and the
        // change counts as neither changed nor skipped.
        if (c.y() < world.getMinHeight() || c.y() >= world.getMaxHeight()) {
            return;
        }
        Block block = world.getBlockAt(c.x(), c.y(), c.z());
        block.setBlockData(data, false);
        changed.incrementAndGet();
        // The snapshot is restored only after the type is set, so BlockSnapshots sees the restored
        // sign or container type when it picks a decoder.
        if (c.nbt() != null) {
            BlockSnapshots.restore(block, c.nbt());
        }
    }

    /**
     * Parses a change to a {@link BlockData}, caching by material+data.
     * {@code null} for an unknown or non-block material or unparsable state:
     * such a change is skipped rather than failing the whole batch.
     */
    static BlockData blockData(RollbackPlan.Change c, Map<String, BlockData> cache) {
        // The cache key carries the state string verbatim.
        String key = c.data().isEmpty() ? c.material() : c.material() + "[" + c.data() + "]";
        // Material oak_stairs with data facing=north gives the key oak_stairs[facing=north], which
        // is parsed as minecraft:oak_stairs[facing=north]. With empty data the key is just the
        // material name.
        BlockData cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        try {
            Material material = Material.matchMaterial(c.material());
            if (material == null || !material.isBlock()) {
                return null;
            }
            BlockData data = Bukkit.createBlockData("minecraft:" + key);
            cache.put(key, data);
            return data;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
