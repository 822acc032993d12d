package me.fennoto.justlogs.rollback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import me.fennoto.justlogs.Scheduler;
import me.fennoto.justlogs.model.BlockEntry;
import me.fennoto.justlogs.model.Category;

import org.jspecify.annotations.Nullable;

/**
 * A rollback or rollforward converges blocks toward a journal-derived state:
 * a position ends as the <em>oldest</em> selected event's old material on
 * rollback, the <em>newest</em> one's new material on rollforward. So build
 * is: reduce the events to one target per position, group by chunk, order by
 * height. {@link Category#BLOCK} targets are set via {@code setBlockData}.
 */
public final class RollbackPlan implements Plan {

    /** One block's target: the state it holds after the plan applies, plus an optional snapshot. */
    public record Change(int x, int y, int z, String material, String data, byte @Nullable [] nbt) {}

    /** A chunk's worth of targets, with the chunk coordinates. */
    public record ChunkChanges(String world, int chunkX, int chunkZ, List<Change> changes) {}

    private final List<ChunkChanges> chunks;
    private final List<Long> rowIds;
    private final int blocks;

    private RollbackPlan(List<ChunkChanges> chunks, List<Long> rowIds, int blocks) {
        this.chunks = chunks;
        this.rowIds = rowIds;
        this.blocks = blocks;
    }

    /**
     * Accepts the events already sorted in timeline order (oldest first).
     *
     * @param restore {@code true} to roll forward (converge on the later state),
     *                {@code false} to roll back (converge on the earlier state)
     */
    public static RollbackPlan build(List<BlockEntry> rows, boolean restore) {
        return build(rows, restore, Map.of());
    }

    /**
     * @param snapshots the block snapshot per row id, restored onto the block on roll
     *                  back only; empty to leave them alone
     */
    public static RollbackPlan build(List<BlockEntry> rows, boolean restore, Map<Long, byte[]> snapshots) {
        Map<Pos, BlockEntry> decisive = new LinkedHashMap<>();
        List<Long> ids = new ArrayList<>(rows.size());
        for (BlockEntry row : rows) {
            ids.add(row.id());
            Pos pos = new Pos(row.world(), row.x(), row.y(), row.z());
            // Rows arrive oldest-first: roll forward keeps the last event seen
            // per position, roll back the first. Every row id is still listed.
            if (restore) {
                decisive.put(pos, row);
            } else {
                decisive.putIfAbsent(pos, row);
            }
        }

        Map<String, List<Change>> byChunk = new LinkedHashMap<>();
        Map<String, int[]> chunkCoords = new LinkedHashMap<>();
        Map<String, String> chunkWorld = new LinkedHashMap<>();
        for (Map.Entry<Pos, BlockEntry> e : decisive.entrySet()) {
            Pos p = e.getKey();
            BlockEntry row = e.getValue();
            String material = restore ? row.newMaterial() : row.oldMaterial();
            String data = restore ? row.newData() : row.oldData();
            if (material.isEmpty()) {
                material = "air";
            }
            int cx = Math.floorDiv(p.x(), 16);
            int cz = Math.floorDiv(p.z(), 16);
            String key = p.world() + "\u0000" + cx + "," + cz;
            byChunk.computeIfAbsent(key, k -> new ArrayList<>())
                    .add(new Change(p.x(), p.y(), p.z(), material, data,
                            restore ? null : snapshots.get(row.id())));
            chunkCoords.putIfAbsent(key, new int[]{cx, cz});
            chunkWorld.putIfAbsent(key, p.world());
        }

        List<ChunkChanges> chunks = new ArrayList<>(byChunk.size());
        for (Map.Entry<String, List<Change>> e : byChunk.entrySet()) {
            List<Change> list = e.getValue();
            list.sort(Comparator.comparingInt(Change::y));
            int[] c = chunkCoords.get(e.getKey());
            chunks.add(new ChunkChanges(chunkWorld.get(e.getKey()), c[0], c[1], List.copyOf(list)));
        }
        return new RollbackPlan(List.copyOf(chunks), List.copyOf(ids), decisive.size());
    }

    @Override
    public int chunkCount() {
        return chunks.size();
    }

    @Override
    public Category category() {
        return Category.BLOCK;
    }

    @Override
    public CompletableFuture<ApplyResult> apply(Scheduler scheduler, int msPerTick) {
        return BlockApplier.apply(scheduler, msPerTick, this);
    }

    public List<ChunkChanges> chunks() {
        return chunks;
    }

    /** Every journal row id the plan was built from. */
    @Override
    public List<Long> rowIds() {
        return rowIds;
    }

    /** Distinct positions this plan touches. */
    @Override
    public int blocks() {
        return blocks;
    }

    private record Pos(String world, int x, int y, int z) {}
}
