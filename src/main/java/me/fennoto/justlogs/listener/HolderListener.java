/*
 * Turns player use of item frames, armor stands and item-holding blocks into log entries for
 * ctx.queue. Frame changes are recorded straight from the event. Armor-stand and block uses are
 * first snapshotted into a map keyed by stand slot or block location. A task scheduled on the
 * owning entity or region then compares that snapshot with the live state once the interaction has
 * resolved. A newer use of the same key, or a call to finishPending, completes the older attempt
 * first, so each delta is credited to the actor whose snapshot came before it.
 */
package me.fennoto.justlogs.listener;

import io.papermc.paper.event.player.PlayerItemFrameChangeEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.config.Settings;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Actor;
import me.fennoto.justlogs.model.ItemRecord;
import me.fennoto.justlogs.util.Items;
import me.fennoto.justlogs.util.Keys;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Logs items put into and taken from holders: item frames, armor stands and blocks that hold
 * items directly. Block holders are snapshotted on use and the difference is recorded once the
 * interaction has resolved.
 */
public final class HolderListener implements Listener {
    private final Context ctx;
    private final ContainerListener containers;

    /**
     * Pending block use: the acting player, the block material at snapshot time (checked again in
     * finish) and a copy of the contents before the use.
     */
    private record BlockAttempt(Actor actor, Material holder, ItemStack[] before) {}
    /**
     * Key for armor-stand attempts, allowing one pending attempt per stand entity and equipment
     * slot.
     */
    private record StandSlot(UUID entity, EquipmentSlot slot) {}

    /**
     * Concurrent maps, because event handlers and scheduled tasks may touch them from different
     * region threads; an entry lives from a use until its scheduled check or an earlier finish
     * removes it.
     */
    private final Map<Location, BlockAttempt> blockAttempts = new ConcurrentHashMap<>();
    /**
     * Stores the comparison itself as a Runnable, so a newer click on the same slot can run it
     * early.
     */
    private final Map<StandSlot, Runnable> standAttempts = new ConcurrentHashMap<>();

    public HolderListener(Context ctx, ContainerListener containers) {
        this.ctx = ctx;
        this.containers = containers;
    }

    /** A player added ({@code PLACE}) or removed ({@code REMOVE}) the item in a frame. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFrameChange(PlayerItemFrameChangeEvent event) {
        ItemFrame frame = event.getItemFrame();
        // Only frames owned by the current region's thread are handled here.
        if (!Bukkit.isOwnedByCurrentRegion(frame)) return;
        Location location = frame.getLocation();
        if (!enabled(location)) return;

        switch (event.getAction()) {
            // On PLACE the item comes from the event, while on REMOVE it is read from the frame
            // itself; both pass through recordFrame's empty and air checks.
            case PLACE -> recordFrame(event, Action.FRAME_PUT, location, event.getItemStack());
            case REMOVE -> recordFrame(event, Action.FRAME_TAKE, location, frame.getItem());
            // Any other frame action is not recorded.
            default -> { }
        }
    }

    /**
     * A player manipulated an armor stand to add or take an item. The event carries no
     * "placed"/"taken" flag, so we snapshot the affected slot, let the click resolve, and log the
     * resulting delta.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStandChange(PlayerArmorStandManipulateEvent event) {
        ArmorStand stand = event.getRightClicked();
        if (!Bukkit.isOwnedByCurrentRegion(stand)) return;
        Location location = stand.getLocation();
        if (!enabled(location)) return;

        EquipmentSlot slot = event.getSlot();
        StandSlot key = new StandSlot(stand.getUniqueId(), slot);
        // A still-pending attempt for the same slot is run before the new snapshot is taken, so
        // its delta is logged for its own actor instead of merging into this one.
        Runnable previous = standAttempts.remove(key);
        if (previous != null) previous.run();
        // Cloned so that later changes to the stand's item cannot alter the snapshot.
        ItemStack before = stand.getItem(slot).clone();
        Actor actor = actor(event.getPlayer());
        Runnable attempt = () -> {
            ItemStack after = stand.getItem(slot);
            // Example: a stand with a helmet that is emptied gives before = helmet and after =
            // air, so only STAND_TAKE is written, because record skips air; swapping one item for
            // another writes both entries.
            if (before.equals(after)) return;
            record(actor, Action.STAND_TAKE, location, before);
            record(actor, Action.STAND_PUT, location, after);
        };
        standAttempts.put(key, attempt);
        ctx.scheduler.runForEntity(stand, () -> {
            // remove(key, attempt) succeeds only while this exact attempt is still stored, so an
            // attempt already run by a newer click is never logged twice.
            if (standAttempts.remove(key, attempt)) attempt.run();
        }, () -> standAttempts.remove(key, attempt));///if the entity is retired, drop the entry without recording
    }

    /**
     * Not marked ignoreCancelled; the handler itself decides which uses count by checking the
     * action and whether block use was denied.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockUse(PlayerInteractEvent event) {
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK
                || event.useInteractedBlock() == Event.Result.DENY) return;
        Block block = event.getClickedBlock();
        if (block != null) track(event.getPlayer(), block);
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLecternTake(PlayerTakeLecternBookEvent event) {
        // The lectern goes through the same snapshot-and-diff path, so the book taken from it
        // shows up as a content change.
        track(event.getPlayer(), event.getLectern().getBlock());
    }
    private void track(Player player, Block block) {
        if (!Bukkit.isOwnedByCurrentRegion(block) || !Containers.isDirectHolder(block.getType())) return;
        Location location = block.getLocation();
        if (!enabled(location)) return;
        Inventory inventory = Containers.inventory(block);
        if (inventory == null) return;
        // The earlier attempt is finished against the contents as they are now, before this use
        // changes them, which keeps the two actors' changes apart.
        BlockAttempt previous = blockAttempts.remove(location);
        if (previous != null) finish(block, previous, inventory);
        BlockAttempt attempt = new BlockAttempt(
                actor(player), block.getType(), ContainerListener.copy(inventory.getContents()));
        blockAttempts.put(location, attempt);///snapshot now, compare once the use has resolved
        // Shifting right by 4 turns block coordinates into chunk coordinates, for example x = 37
        // gives chunk 2 and x = -1 gives chunk -1, so the check runs on the region that owns the
        // block.
        ctx.scheduler.runAtRegion(block.getWorld(), block.getX() >> 4, block.getZ() >> 4, () -> {
            if (!blockAttempts.remove(location, attempt)) return;
            // If the chunk has been unloaded the attempt is dropped without recording; its map
            // entry is already gone.
            if (!block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) return;
            Inventory current = Containers.inventory(block);
            if (current != null) finish(block, attempt, current);
        });
    }
    private void finish(Block block, BlockAttempt attempt, Inventory inventory) {
        ///skip if the block was replaced in the meantime
        if (block.getType() != attempt.holder()) return;
        containers.recordChanges(attempt.actor(), block, attempt.before(), inventory.getContents());
    }
    /**
     * Package-private hook, called from HopperListener, that completes any pending snapshot at
     * this block so that hopper transfers and player changes are not merged into one diff; the
     * isEmpty test lets it return early when nothing is pending.
     */
    void finishPending(Block block) {
        if (blockAttempts.isEmpty()
                || !Containers.isDirectHolder(block.getType())
                || !Bukkit.isOwnedByCurrentRegion(block)) return;
        BlockAttempt attempt = blockAttempts.remove(block.getLocation());
        if (attempt == null) return;
        Inventory inventory = Containers.inventory(block);
        if (inventory != null) finish(block, attempt, inventory);
    }
    private boolean enabled(Location location) {
        Settings.Logging logging = ctx.settings().logging();
        // Holder logging follows the containers switch and the per-world filter.
        return logging.containers() && logging.worldLogged(location.getWorld().getName());
    }

    private static Actor actor(Player player) { return Actor.player(player.getUniqueId(), player.getName()); }

    private void recordFrame(PlayerItemFrameChangeEvent event, Action action, Location location,
                             @Nullable ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) return;
        // asOne is used, so a frame entry always records an amount of 1.
        record(actor(event.getPlayer()), action, location, item.asOne());
    }

    private void record(Actor actor, Action action, Location location, ItemStack item) {
        if (item.getType().isAir() || item.getAmount() <= 0) return;
        // Time is stored as whole Unix seconds cast to int.
        ctx.queue.offer(new ItemRecord(
            (int) (System.currentTimeMillis() / 1000L), actor, action,
            location.getWorld().getName(),
            location.getBlockX(), location.getBlockY(), location.getBlockZ(),
            Keys.material(item.getType()), item.getAmount(), Items.dataOf(item)));
    }
}
