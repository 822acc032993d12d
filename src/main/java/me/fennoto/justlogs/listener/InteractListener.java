/*
 * Logs player clicks on interactive blocks, steps on pressure plates and opened block containers
 * as InteractRecord entries. Players who are inspecting and worlds that are not logged are
 * skipped. A debounce map keyed by player and block drops repeats within one second, and an
 * occasional sweep removes expired entries.
 */
package me.fennoto.justlogs.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Actor;
import me.fennoto.justlogs.model.InteractRecord;
import me.fennoto.justlogs.util.Keys;

import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.Bell;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.block.data.type.Switch;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/** Interaction logging keyed by the exact clicked block. */
public final class InteractListener implements Listener {
    private static final long DEBOUNCE_NANOS = TimeUnit.SECONDS.toNanos(1);
    private final Context ctx;
    private record Key(UUID player, String world, int x, int y, int z) {}
    /**
     * Wraps the timestamp so that a reference comparison can tell whether this call's value won
     * the compute.
     */
    private record Seen(long nanos) {}
    private final Map<Key, Seen> recent = new ConcurrentHashMap<>();
    private final AtomicLong lastCleanup = new AtomicLong(System.nanoTime());

    public InteractListener(Context ctx) { this.ctx = ctx; }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (!ctx.settings().logging().interactions()) return;
        // Interactions whose block use was denied are not logged.
        if (event.useInteractedBlock() == Event.Result.DENY) return;
        Block block = event.getClickedBlock();
        if (block == null) return;
        boolean tracked = switch (event.getAction()) {
            case RIGHT_CLICK_BLOCK -> isInteractive(block.getBlockData());
            // Physical actions count only for blocks tagged as pressure plates.
            case PHYSICAL -> Tag.PRESSURE_PLATES.isTagged(block.getType());
            default -> false;
        };
        if (tracked) record(event.getPlayer(), block, Action.CLICK);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        if (!ctx.settings().logging().interactions()) return;
        if (!(event.getPlayer() instanceof Player player)) return;
        // Only inventories that resolve to a block are logged.
        Block block = Containers.blockOf(event.getInventory());
        if (block != null) record(player, block, Action.CONTAINER_OPEN);
    }

    private void record(Player player, Block block, Action action) {
        if (ctx.inspector.isInspecting(player.getUniqueId())) return;
        String world = block.getWorld().getName();
        if (!ctx.settings().logging().worldLogged(world)) return;

        long now = System.nanoTime();
        long previousCleanup = lastCleanup.get();
        // compareAndSet lets a single thread run the sweep, at most once per debounce window.
        if (now - previousCleanup >= DEBOUNCE_NANOS
                && lastCleanup.compareAndSet(previousCleanup, now)) {
            recent.forEach((key, seen) -> {
                if (now - seen.nanos() >= DEBOUNCE_NANOS) recent.remove(key, seen);
            });
        }
        Key key = new Key(player.getUniqueId(), world,
                block.getX(), block.getY(), block.getZ());
        Seen seen = new Seen(now);
        // Example: a click at 0 s stores its Seen, a click at 0.4 s keeps the old one and returns
        // below, and a click at 1.2 s replaces it and is logged.
        Seen latest = recent.compute(key, (ignored, current) ->
                current == null || now - current.nanos() >= DEBOUNCE_NANOS ? seen : current);
        if (latest != seen) return;

        ctx.queue.offer(new InteractRecord(
                (int) (System.currentTimeMillis() / 1000L),
                Actor.player(player.getUniqueId(), player.getName()), action, world,
                block.getX(), block.getY(), block.getZ(),
                Keys.material(block.getType())));
    }

    private static boolean isInteractive(BlockData data) {
        // Openable covers doors, trapdoors and gates; Switch and Powerable cover buttons and
        // levers.
        return data instanceof Openable /*trapdoor/door/gate open*/
                || data instanceof Switch || data instanceof Powerable /*buttons/levers*/
                || data instanceof NoteBlock || data instanceof Bell;
    }
}
