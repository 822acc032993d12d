/*
 * Turns recorded sign-text rows into one target text per sign side, grouped by chunk, and writes
 * them back. `build` collapses the rows by position, keeping every row id it absorbed, and buckets
 * the resulting changes by world and chunk. `apply` hands `ChunkRunner` one job per chunk; each
 * job rewrites its signs on the region thread and collects the row ids of the changes that
 * succeeded. Those ids are what `RollbackService` records, so sides that were skipped cannot be
 * undone later.
 */
package me.fennoto.justlogs.rollback;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import me.fennoto.justlogs.Scheduler;
import me.fennoto.justlogs.model.Category;
import me.fennoto.justlogs.model.SignEntry;

import net.kyori.adventure.text.Component;

import org.bukkit.World;
import org.bukkit.block.sign.SignSide;

/**
 * A planned sign rollback/restore: the recorded sides grouped by chunk, each holding the target
 * {@code \n}-joined text.
 */
final class SignPlan implements Plan {

    /**
     * `side` 1 selects the back of the sign and any other value selects the front, as
     * `Change.apply` reads it.
     */
    private record Position(String world, int x, int y, int z, int side) {}

    /**
     * `x` and `z` here are chunk coordinates, derived from block coordinates by `>> 4`.
     */
    private record Chunk(String world, int x, int z) {}

    /** One sign side to set: the target {@code \n}-joined text and every rowid collapsed onto it. */
    private record Change(Position position, String text, java.util.List<Long> rowIds) {
        /** Applies to the world (caller is already on the owning region thread). */
        boolean apply(World world) {
            int y = position.y();
            // A height outside the world's range counts as a skipped change, not an error.
            if (y < world.getMinHeight() || y >= world.getMaxHeight()) return false;
            if (!(world.getBlockAt(position.x(), y, position.z()).getState() instanceof org.bukkit.block.Sign sign)) {
                return false; // the block at the position is no longer a sign — nothing to rewrite
            }
            SignSide side =
                    sign.getSide(position.side() == 1 ? org.bukkit.block.sign.Side.BACK : org.bukkit.block.sign.Side.FRONT);
            // With a limit of 4, any extra newlines stay in the fourth line, and missing lines are
            // filled with empty text; "a\nb" sets lines a, b, empty, empty.
            String[] lines = text.split("\n", 4);
            for (int i = 0; i < 4; i++) {
                side.line(i, i < lines.length ? Component.text(lines[i]) : Component.empty());
            }
            // Returns false (counted as skipped) when the update does not take; the call neither
            // forces it nor applies physics.
            return sign.update(false, false);
        }
    }

    private final Map<Chunk, List<Change>> byChunk;
    private final List<Long> rowIds;
    private final int sides;

    private SignPlan(Map<Chunk, List<Change>> byChunk, List<Long> rowIds, int sides) {
        this.byChunk = byChunk;
        this.rowIds = List.copyOf(rowIds);
        this.sides = sides;
    }

    /**
     * Collapses the rows to one target text per sign side: the last row's new text on restore,
     * the first row's old text on rollback.
     */
    static SignPlan build(List<SignEntry> rows, boolean restore) {
        // Insertion order is kept, so chunks and changes follow the order in which the rows first
        // appear.
        Map<Position, String> text = new LinkedHashMap<>(); // side -> target \n-joined lines
        Map<Position, List<Long>> ids = new LinkedHashMap<>(); // side -> rowids it absorbed
        java.util.ArrayList<Long> all = new java.util.ArrayList<>(rows.size());
        for (SignEntry row : rows) {
            all.add(row.id());
            Position pos = new Position(row.world(), row.x(), row.y(), row.z(), row.side());
            ids.computeIfAbsent(pos, k -> new java.util.ArrayList<>()).add(row.id());
            // `put` lets the last row's new text win, while `putIfAbsent` keeps the first row's
            // old text. Rows (old "a", new "b") then (old "b", new "c") for one side give "c" on
            // restore and "a" on rollback.
            if (restore) {
                text.put(pos, row.newText());
            } else {
                text.putIfAbsent(pos, row.oldText());
            }
        }
        Map<Chunk, List<Change>> byChunk = new LinkedHashMap<>();
        // The arithmetic shift floors negative coordinates, so block x -1 falls in chunk -1 and
        // block x 16 in chunk 1.
        text.forEach((pos, t) -> byChunk
                .computeIfAbsent(new Chunk(pos.world(), pos.x() >> 4, pos.z() >> 4), k -> new java.util.ArrayList<>())
                .add(new Change(pos, t, ids.get(pos))));
        // The count of distinct sides is what `blocks()` reports.
        return new SignPlan(byChunk, all, text.size());
    }

    @Override
    public int blocks() {
        return sides;
    }

    @Override
    public int chunkCount() {
        return byChunk.size();
    }

    @Override
    public List<Long> rowIds() {
        return rowIds;
    }

    @Override
    public Category category() {
        return Category.SIGN;
    }

    @Override
    public CompletableFuture<ApplyResult> apply(Scheduler scheduler, int msPerTick) {
        // A synchronized list, because the chunk jobs may add to it from different region threads;
        // the final copy is taken while holding its lock.
        List<Long> applied = Collections.synchronizedList(new java.util.ArrayList<>());
        List<ChunkRunner.Job> jobs = new java.util.ArrayList<>(byChunk.size());
        byChunk.forEach((chunk, changes) -> jobs.add(new ChunkRunner.Job(
                chunk.world(),
                chunk.x(),
                chunk.z(),
                changes.size(),
                (world, changed, skipped) -> {
                    // A row id counts as applied only when its side was actually rewritten; a
                    // failed side increments `skipped` and contributes no ids.
                    for (Change change : changes) {
                        if (change.apply(world)) {
                            changed.incrementAndGet();
                            applied.addAll(change.rowIds());
                        } else {
                            skipped.incrementAndGet();
                        }
                    }
                })));
        return ChunkRunner.run(scheduler, msPerTick, jobs).thenApply(result -> {
            synchronized (applied) {
                return new ApplyResult(result.changed(), result.skipped(), result.chunks(), List.copyOf(applied));
            }
        });
    }
}
