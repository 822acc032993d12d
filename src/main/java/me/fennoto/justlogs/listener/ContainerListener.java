/*
 * Turns what players put into and take out of block containers into DEPOSIT and WITHDRAW
 * ContainerRecord entries for ctx.queue. A click or drag in a view whose top inventory belongs to
 * a block first snapshots the container's contents into a map keyed by its normalized block. A
 * task scheduled on the region that owns the block then compares that snapshot with the live
 * contents once the click has resolved, and closing the view settles it at once. A newer click on
 * the same container, or a call to finishPending, completes the older attempt first, so each
 * delta is credited to the player whose snapshot came before it. HolderListener shares copy and
 * recordChanges for the blocks that hold items without a screen.
 */
package me.fennoto.justlogs.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.config.Settings;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Actor;
import me.fennoto.justlogs.model.ContainerRecord;
import me.fennoto.justlogs.util.Items;
import me.fennoto.justlogs.util.Keys;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Logs items players put into and take from block containers. Contents are snapshotted on each
 * click or drag and the difference is recorded once the click has resolved.
 */
public final class ContainerListener implements Listener {
    private final Context ctx;

    /** A normalized container block, by world UID and position. */
    private record Key(UUID world, int x, int y, int z) {}
    /**
     * Pending click: the acting player, the normalized block, its material at snapshot time
     * (checked again in finish) and a copy of the contents before the click.
     */
    private record Attempt(Actor actor, Block block, Material holder, @Nullable ItemStack[] before) {}
    /** Running count of one item, in stacks that are isSimilar to it. */
    private static final class Tally {
        private final ItemStack item;
        private int delta;

        Tally(ItemStack item) {
            this.item = item;
        }
    }

    /**
     * Concurrent, because handlers and scheduled tasks may touch it from different region
     * threads; an entry lives from a click until its scheduled check or an earlier finish removes
     * it.
     */
    private final Map<Key, Attempt> attempts = new ConcurrentHashMap<>();

    public ContainerListener(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * MONITOR runs after HopperListener's LOWEST handler has settled hopper moves, and before the
     * click changes anything, so the snapshot holds the contents the click starts from.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        // Any click can reach the top inventory (shift-clicks, number keys, double-click
        // collecting), so every one is tracked and a click that changed nothing logs nothing.
        track(event.getWhoClicked(), event.getView().getTopInventory());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        track(event.getWhoClicked(), event.getView().getTopInventory());
    }

    /** Closing settles the pending click now instead of on the next tick. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        finishPending(event.getInventory());
    }

    private void track(HumanEntity who, Inventory top) {
        if (!(who instanceof Player player)) return;
        Block block = Containers.blockOf(top);
        // Lecterns and the other direct holders are left to HolderListener, so a use is never
        // logged twice.
        if (block == null || !Bukkit.isOwnedByCurrentRegion(block)
                || Containers.isDirectHolder(block.getType()) || !enabled(block)) return;
        Inventory inventory = Containers.inventory(block);
        if (inventory == null) return;
        Key key = key(block);
        // The earlier attempt is finished against the contents as they are now, after its own
        // click and before this one, which keeps the two clicks' changes apart.
        Attempt previous = attempts.remove(key);
        if (previous != null) finish(previous);
        Attempt attempt = new Attempt(Actor.player(player.getUniqueId(), player.getName()),
                block, block.getType(), copy(inventory.getContents()));
        attempts.put(key, attempt);
        ctx.scheduler.runAtRegion(block.getWorld(), block.getX() >> 4, block.getZ() >> 4, () -> {
            // remove(key, attempt) fails when a newer click or finishPending already settled it.
            if (!attempts.remove(key, attempt)) return;
            // If the chunk has been unloaded the attempt is dropped without recording.
            if (!block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) return;
            finish(attempt);
        });
    }

    private void finish(Attempt attempt) {
        Block block = attempt.block();
        ///skip if the block was replaced in the meantime
        if (block.getType() != attempt.holder()) return;
        Inventory inventory = Containers.inventory(block);
        if (inventory == null) return;
        @Nullable ItemStack[] after = inventory.getContents();
        // A chest that joined or lost its other half no longer matches the snapshot slot for
        // slot; a broken half's items would otherwise read as taken by the player.
        if (after.length != attempt.before().length) return;
        recordChanges(attempt.actor(), block, attempt.before(), after);
    }

    /**
     * Package-private hook, called from HopperListener, that completes any pending snapshot of
     * this inventory's block so that hopper transfers and player clicks are not merged into one
     * diff; the isEmpty test lets it return early when nothing is pending.
     */
    void finishPending(Inventory inventory) {
        if (attempts.isEmpty()) return;
        Block block = Containers.blockOf(inventory);
        if (block == null || !Bukkit.isOwnedByCurrentRegion(block)) return;
        Attempt attempt = attempts.remove(key(block));
        if (attempt != null) finish(attempt);
    }

    /**
     * Logs the difference between two views of one holder's contents, per item: more of an item
     * afterwards is a DEPOSIT of the difference, less is a WITHDRAW. Slots do not matter, so
     * moving a stack inside the container logs nothing.
     *
     * @param block the normalized block the records are written at
     */
    void recordChanges(Actor actor, Block block, @Nullable ItemStack[] before,
                       @Nullable ItemStack[] after) {
        // Example: before holds 10 stone and a named sword, after holds 4 stone, 3 dirt and the
        // sword; this logs WITHDRAW stone 6 and DEPOSIT dirt 3.
        List<Tally> tallies = new ArrayList<>();
        count(tallies, before, -1);
        count(tallies, after, 1);
        int time = (int) (System.currentTimeMillis() / 1000L);
        String world = block.getWorld().getName();
        String holder = Keys.material(block.getType());
        for (Tally tally : tallies) {
            if (tally.delta == 0) continue;
            ctx.queue.offer(new ContainerRecord(
                    time, actor, tally.delta > 0 ? Action.DEPOSIT : Action.WITHDRAW, world,
                    block.getX(), block.getY(), block.getZ(), holder,
                    Keys.material(tally.item.getType()), Math.abs(tally.delta),
                    Items.dataOf(tally.item)));
        }
    }

    /**
     * isSimilar compares items ignoring stack size, so stacks of one item spread over several
     * slots add up in one tally.
     */
    private static void count(List<Tally> tallies, @Nullable ItemStack[] contents, int sign) {
        for (ItemStack item : contents) {
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) continue;
            Tally match = null;
            for (Tally tally : tallies) {
                if (tally.item.isSimilar(item)) {
                    match = tally;
                    break;
                }
            }
            if (match == null) {
                match = new Tally(item);
                tallies.add(match);
            }
            match.delta += sign * item.getAmount();
        }
    }

    /** A deep copy of inventory contents, so later changes to the live stacks cannot alter it. */
    static @Nullable ItemStack[] copy(@Nullable ItemStack[] contents) {
        @Nullable ItemStack[] copy = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            copy[i] = item == null ? null : item.clone();
        }
        return copy;
    }

    private boolean enabled(Block block) {
        Settings.Logging logging = ctx.settings().logging();
        // Container logging follows the containers switch and the per-world filter.
        return logging.containers() && logging.worldLogged(block.getWorld().getName());
    }

    private static Key key(Block block) {
        return new Key(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    }
}
