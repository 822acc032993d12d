package me.fennoto.justlogs.rollback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import me.fennoto.justlogs.Scheduler;
import me.fennoto.justlogs.listener.Containers;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Category;
import me.fennoto.justlogs.model.ContainerEntry;
import me.fennoto.justlogs.util.Items;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * A prepared container revert. Unlike {@link RollbackPlan} this is not
 * "converge toward a state", so it replays the events' deltas, as:
 * <ul>
 *   <li><b>roll back</b>: for each event newest-first, {@code WITHDRAW} items
 *       are added back and {@code DEPOSIT}s removed;</li>
 *   <li><b>roll forward</b>: for each event oldest-first the opposite.</li>
 * </ul>
 *
 * <p>Each item is rebuilt as a stack from material + amount + the serialized
 * item data. If the inventory can't take or give all of it, the remainder is
 * skipped and counted, never force-placed.
 */
public final class ContainerPlan implements Plan {

    /** One item to add/remove in one container's inventory. */
    record Op(int x, int y, int z, String material, int amount, byte @Nullable [] data, boolean add) {}

    /** A chunk's worth of ops, with its chunk coordinates. */
    record ChunkOps(String world, int chunkX, int chunkZ, List<Op> ops) {}

    private final List<ChunkOps> chunks;
    private final List<Long> rowIds;
    private final int moves;

    private ContainerPlan(List<ChunkOps> chunks, List<Long> rowIds, int moves) {
        this.chunks = chunks;
        this.rowIds = rowIds;
        this.moves = moves;
    }

    /**
     * @param rows    the events, in timeline order
     * @param restore {@code true} to roll forward (replay), {@code false} to roll back
     */
    public static ContainerPlan build(List<ContainerEntry> rows, boolean restore) {
        // Grouped by chunk.
        Map<String, List<Op>> byChunk = new LinkedHashMap<>();
        Map<String, int[]> coords = new LinkedHashMap<>();
        Map<String, String> worlds = new LinkedHashMap<>();
        List<Long> ids = new ArrayList<>(rows.size());

        List<ContainerEntry> ordered = new ArrayList<>(rows);
        if (!restore) {
            Collections.reverse(ordered); // roll back newest-first
        }

        for (ContainerEntry row : ordered) {
            ids.add(row.id());
            // While rolling back, deposits out and withdrawals in; forward: the reverse.
            boolean add = restore ? row.action() == Action.DEPOSIT : row.action() == Action.WITHDRAW;
            int cx = Math.floorDiv(row.x(), 16);
            int cz = Math.floorDiv(row.z(), 16);
            String key = row.world() + "\u0000" + cx + "," + cz;
            byChunk.computeIfAbsent(key, k -> new ArrayList<>())
                    .add(new Op(row.x(), row.y(), row.z(), row.material(), row.amount(),
                            row.itemData(), add));
            coords.putIfAbsent(key, new int[]{cx, cz});
            worlds.putIfAbsent(key, row.world());
        }

        List<ChunkOps> chunks = new ArrayList<>();
        for (Map.Entry<String, List<Op>> e : byChunk.entrySet()) {
            int[] c = coords.get(e.getKey());
            chunks.add(new ChunkOps(worlds.get(e.getKey()), c[0], c[1], List.copyOf(e.getValue())));
        }
        return new ContainerPlan(List.copyOf(chunks), List.copyOf(ids), rows.size());
    }

    @Override
    public int blocks() {
        return moves;
    }

    @Override
    public int chunkCount() {
        return chunks.size();
    }

    @Override
    public List<Long> rowIds() {
        return rowIds;
    }

    @Override
    public Category category() {
        return Category.CONTAINER;
    }

    @Override
    public CompletableFuture<ApplyResult> apply(Scheduler scheduler, int msPerTick) {
        List<ChunkRunner.Job> jobs = new ArrayList<>(chunks.size());
        for (ChunkOps chunk : chunks) {
            jobs.add(new ChunkRunner.Job(chunk.world(), chunk.chunkX(), chunk.chunkZ(),
                    chunk.ops().size(), (world, changed, skipped) -> applyChunk(world, chunk, changed, skipped)));
        }
        return ChunkRunner.run(scheduler, msPerTick, jobs);
    }

    private static void applyChunk(World world, ChunkOps chunk, AtomicInteger changed, AtomicInteger skipped) {
        for (Op op : chunk.ops()) {
            // No container or no buildable item: the op is skipped.
            Block block = world.getBlockAt(op.x(), op.y(), op.z());
            Inventory inventory = Containers.inventory(block);
            Material material = Material.matchMaterial(op.material());
            ItemStack stack = material == null ? null : Items.build(material, op.amount(), op.data());
            if (inventory == null || stack == null) {
                skipped.incrementAndGet();
                continue;
            }
            int left = 0;
            for (Iterator<ItemStack> iterator = (op.add() ? inventory.addItem(stack)
                    : inventory.removeItem(stack)).values().iterator(); iterator.hasNext();) {
                ItemStack rest = iterator.next();
                left += rest.getAmount();
            }
            if (left < op.amount()) {
                changed.incrementAndGet();
            }
            if (left > 0) {
                skipped.incrementAndGet();
            }
        }
    }
}
