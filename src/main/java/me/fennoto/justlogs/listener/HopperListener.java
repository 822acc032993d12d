/*
 * Records items moved by hoppers and hopper minecarts as DEPOSIT and WITHDRAW entries credited to
 * Actor.HOPPER. Each observed move stores the destination's current count of the matching item in
 * pending, keyed by block position or cart UUID, and schedules a settle on the owning region or
 * entity. Settle counts again and logs the gain, capped at the event's item amount. Before a
 * hopper searches, or a player clicks or drags in an inventory, that endpoint's pending move and
 * the pending player snapshots in ContainerListener and HolderListener are settled first, so
 * hopper and player changes stay in separate records.
 */
package me.fennoto.justlogs.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Actor;
import me.fennoto.justlogs.model.ContainerRecord;
import me.fennoto.justlogs.util.Items;
import me.fennoto.justlogs.util.Keys;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.HopperInventorySearchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Adds opt-in hopper-to-container attribution based on item IDs and quantities.
 */
public final class HopperListener implements Listener {

    private final Context ctx;
    private final ContainerListener containers;
    private final HolderListener holders;
    /**
     * Blocks are keyed by world UID and position and carts by their UUID, so both kinds share one
     * pending map.
     */
    private record BlockKey(UUID world, int x, int y, int z) {}
    /**
     * block is set only for block endpoints and entity only for hopper minecarts; key identifies
     * the endpoint in pending.
     */
    private record Endpoint(Inventory inventory, Location location, String material, Object key,
                            @Nullable Block block, @Nullable Entity entity) {}
    /**
     * before is the destination's count of matching items when the move was observed; time is
     * fixed at that moment in whole seconds.
     */
    private record Move(Endpoint destination, @Nullable Endpoint source, ItemStack item,
                        int before, int time) {}

    /**
     * Holds at most one move per destination, because observe settles the old move before storing
     * a new one.
     */
    private final Map<Object, Move> pending = new ConcurrentHashMap<>();
    /**
     * Mirrors whether this listener is currently registered, so refreshRegistration only acts when
     * the setting changes.
     */
    private boolean registered;

    public HopperListener(Context ctx, ContainerListener containers, HolderListener holders) {
        this.ctx = ctx;
        this.containers = containers;
        this.holders = holders;
    }

    /**
     * Registers or unregisters this listener to match the hoppers setting, and does nothing when
     * they already agree.
     */
    public void refreshRegistration() {
        boolean enabled = ctx.settings().logging().hoppers();
        if (enabled == registered) return;
        if (enabled) ctx.plugin.getServer().getPluginManager().registerEvents(this, ctx.plugin);
        else HandlerList.unregisterAll(this);
        registered = enabled;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent event) {
        // Only transfers started by a hopper-type inventory are tracked; the source endpoint is
        // the side that receives the withdrawal.
        if (!ctx.settings().logging().hoppers()
                || event.getInitiator().getType() != InventoryType.HOPPER) return;
        observe(event.getDestination(), endpoint(event.getSource()), event.getItem());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(InventoryPickupItemEvent event) {
        if (!ctx.settings().logging().hoppers()
                || !Bukkit.isOwnedByCurrentRegion(event.getItem())) return;
        // A picked-up item entity has no source container, so only a deposit can come of it.
        observe(event.getInventory(), null, event.getItem().getItemStack());
    }
    @EventHandler(priority = EventPriority.MONITOR)
    public void onSearch(HopperInventorySearchEvent event) {
        if (!ctx.settings().logging().hoppers()) return;
        // getState(false) reads the live block state; both the searching hopper and the inventory
        // it found are settled before the hopper moves anything.
        if (Bukkit.isOwnedByCurrentRegion(event.getBlock())
                && event.getBlock().getState(false) instanceof Hopper hopper) {
            settleBefore(hopper.getInventory());
        }
        Inventory found = event.getInventory();
        if (found != null) settleBefore(found);
    }
    /**
     * LOWEST priority settles pending moves before later handlers or the click itself change the
     * top inventory.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void beforeClick(InventoryClickEvent event) {
        if (!pending.isEmpty()) settleBefore(event.getView().getTopInventory());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void beforeDrag(InventoryDragEvent event) {
        if (!pending.isEmpty()) settleBefore(event.getView().getTopInventory());
    }

    private void settleBefore(Inventory inventory) {
        Endpoint target = endpoint(inventory);
        if (target != null) settleEndpoint(target);
    }

    private void settleEndpoint(Endpoint target) {
        Move move = pending.get(target.key());
        if (move != null) settle(move);
        // The player snapshots for the same inventory and block are finished as well, so they are
        // not mixed with hopper transfers.
        containers.finishPending(target.inventory());
        if (target.block() != null) holders.finishPending(target.block());
    }
    private void observe(Inventory inventory, @Nullable Endpoint source, ItemStack item) {
        if (item.getType().isAir() || item.getAmount() <= 0) return;
        Endpoint target = endpoint(inventory);
        // Transfers inside one endpoint, and inventories that cannot be resolved, are ignored.
        if (target == null || (source != null && source.key().equals(target.key()))) return;
        // Nothing is tracked unless at least one end is in a logged world.
        if (!logged(target) && (source == null || !logged(source))) return;
        // Both ends are settled first, so the count below starts from a state with no older move
        // pending.
        settleEndpoint(target);
        if (source != null) settleEndpoint(source);

        ItemStack snapshot = item.clone();
        Move move = new Move(target, source, snapshot,
                count(inventory, snapshot),
                (int) (System.currentTimeMillis() / 1000L));
        pending.put(target.key(), move);
        if (target.entity() != null) {
            // Entity tasks drop the entry if the cart is retired; region tasks always run settle.
            ctx.scheduler.runForEntity(target.entity(),
                    () -> settle(move), () -> pending.remove(target.key(), move));
        } else {
            Location loc = target.location();
            ctx.scheduler.runAtRegion(loc.getWorld(), loc.getBlockX() >> 4, loc.getBlockZ() >> 4,
                    () -> settle(move));
        }
    }

    private void settle(Move move) {
        Endpoint target = move.destination();
        // remove(key, move) lets only one caller settle a given move; a replaced or
        // already-settled move is ignored.
        if (!pending.remove(target.key(), move)) return;
        // Example: item amount 1, before 10; a count of 11 gives moved = 1, and a count of 16
        // after a player also added 5 is still capped at 1; a lower count gives moved <= 0 and
        // nothing is logged.
        int moved = Math.min(move.item().getAmount(),
                count(target.inventory(), move.item()) - move.before());
        if (moved <= 0) return;

        byte[] data = Items.dataOf(move.item());
        if (logged(target)) record(move, target, Action.DEPOSIT, moved, data);
        Endpoint source = move.source();
        // The withdrawal reuses the amount measured at the destination; the source is not
        // recounted.
        if (source != null && logged(source)) record(move, source, Action.WITHDRAW, moved, data);
    }

    private boolean logged(Endpoint endpoint) {
        return ctx.settings().logging()
                .worldLogged(endpoint.location().getWorld().getName());
    }

    private void record(Move move, Endpoint holder, Action action, int amount,
                        byte @Nullable [] data) {
        Location loc = holder.location();
        ctx.queue.offer(new ContainerRecord(
                move.time(), Actor.HOPPER, action, loc.getWorld().getName(),
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), holder.material(),
                Keys.material(move.item().getType()), amount, data));
    }

    /**
     * isSimilar compares items ignoring stack size, so this sums every stack of the same item.
     */
    private static int count(Inventory inventory, ItemStack item) {
        int count = 0;
        for (ItemStack slot : inventory.getContents()) {
            if (slot != null && slot.isSimilar(item)) count += slot.getAmount();
        }
        return count;
    }

    /**
     * Returns null for inventories that are neither a block the current region owns nor a hopper
     * minecart it owns.
     */
    private static @Nullable Endpoint endpoint(Inventory inventory) {
        Block block = Containers.blockOf(inventory);
        if (block != null && Bukkit.isOwnedByCurrentRegion(block)) {
            Location loc = block.getLocation();
            return new Endpoint(
                    inventory, loc, Keys.material(block.getType()), new BlockKey(loc.getWorld().getUID(),
                            loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), block, null);
        }
        ///entities resolve through their inventory holder
        if (inventory.getHolder(false) instanceof HopperMinecart cart
                && Bukkit.isOwnedByCurrentRegion(cart)) {
            return new Endpoint(inventory, cart.getLocation(),
                    Keys.entity(cart.getType()), cart.getUniqueId(), null, cart);
        }
        return null;
    }
}
