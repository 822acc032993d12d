/*
 * Turns a click by an inspecting player into a history lookup instead of the normal block or
 * entity action. Block clicks are handled in onInteract. Item frame and armor stand clicks can
 * arrive as an interact, an interact-at, a frame change or damage event, and all of them meet in
 * inspectEntityHolder. That method drops repeat events from one click with the shared holderClicks
 * map before calling ctx.lookup. onQuit clears the player's entries in that map and in
 * ctx.inspector and ctx.results.
 */
package me.fennoto.justlogs.inspect;

import io.papermc.paper.event.player.PlayerItemFrameChangeEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.listener.Containers;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Cancels block and holder interaction while a player is inspecting and
 * routes the click to a lookup instead. A sign or a container is read in
 * place; anything else is queried against the struck block on a left click
 * or the block beyond the clicked face on a right click.
 */
public final class InspectListener implements Listener {

    private final Context ctx;
    /**
     * Last holder each player clicked, keyed by player id; an entry lives until the cleanup task
     * scheduled in inspectEntityHolder removes it. It is a concurrent map because it is written in
     * event handlers and cleared in scheduled tasks.
     */
    private final Map<UUID, UUID> holderClicks = new ConcurrentHashMap<>();

    public InspectListener(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Unlike the holder handlers this one has no ignoreCancelled, so it still runs when an earlier
     * listener has cancelled the click.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        // Clicks on air carry no block, so they pass through untouched.
        if (action != Action.LEFT_CLICK_BLOCK && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        if (!ctx.inspector.isInspecting(player.getUniqueId())) {
            return;
        }

        Block clicked = event.getClickedBlock();
        if (clicked == null) {
            return;
        }

        // Off-hand fires a second event that would run the lookup twice.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        // Only the click decides which block is looked up:
        //   left click  -> the block itself
        //   right click -> the block beyond the clicked face
        if (action == Action.RIGHT_CLICK_BLOCK && Tag.ALL_SIGNS.isTagged(clicked.getType())) {
            // History of the sign.
            ctx.lookup.inspectSign(player, clicked.getWorld().getName(),
                    clicked.getX(), clicked.getY(), clicked.getZ());
            return;
        }
        if (action == Action.RIGHT_CLICK_BLOCK && Containers.isContainer(clicked)) {
            // History of the whole container, whichever half was touched.
            Block home = Containers.normalize(clicked);
            ctx.lookup.inspectContainer(player, home.getWorld().getName(),
                    home.getX(), home.getY(), home.getZ());
            return;
        }

        // For a right click on the top face of the block at (10, 64, 10), getRelative(UP) gives
        // (10, 65, 10), the space a placed block would fill.
        Block target = action == Action.LEFT_CLICK_BLOCK
                ? clicked
                : clicked.getRelative(event.getBlockFace());
        ctx.lookup.inspect(player, target.getWorld().getName(),
                target.getX(), target.getY(), target.getZ());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHolderInteract(PlayerInteractEntityEvent event) {
        inspectHolder(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHolderInteractAt(PlayerInteractAtEntityEvent event) {
        inspectHolder(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFrameChange(PlayerItemFrameChangeEvent event) {
        if (!ctx.inspector.isInspecting(event.getPlayer().getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        inspectEntityHolder(event.getPlayer(), event.getItemFrame());
    }

    /**
     * Left clicks on a holder arrive as damage rather than as an interaction,
     * so they need this path as well.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHolderDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        if (!ctx.inspector.isInspecting(player.getUniqueId())) {
            return;
        }
        Entity target = event.getEntity();
        // Other entities are damaged normally even while inspecting.
        if (!(target instanceof ItemFrame) && !(target instanceof ArmorStand)) {
            return;
        }
        event.setCancelled(true);
        inspectEntityHolder(player, target);
    }

    /**
     * Right clicks on an item frame or armor stand; one click may arrive as
     * both an interact and an interact-at event.
     */
    private void inspectHolder(PlayerInteractEntityEvent event) {
        if (!ctx.inspector.isInspecting(event.getPlayer().getUniqueId())) {
            return;
        }
        Entity entity = event.getRightClicked();
        if (!(entity instanceof ItemFrame) && !(entity instanceof ArmorStand)) {
            return;
        }
        event.setCancelled(true);
        // Both hands are cancelled so neither changes the holder, but only the main hand runs the
        // lookup.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        inspectEntityHolder(event.getPlayer(), entity);
    }

    private void inspectEntityHolder(Player player, Entity entity) {
        // Only handle entities owned by the current region.
        if (!Bukkit.isOwnedByCurrentRegion(entity)) {
            return;
        }
        UUID playerId = player.getUniqueId();
        UUID entityId = entity.getUniqueId();
        // Skip repeat events that one click fires on the same holder.
        if (entityId.equals(holderClicks.put(playerId, entityId))) {
            return;
        }
        // Clear the entry from the player's scheduler so later clicks go through.
        Runnable clear = () -> holderClicks.remove(playerId, entityId);
        ctx.scheduler.runForEntity(player, clear, clear);

        Location location = entity.getLocation();
        ctx.lookup.inspectHolder(player, location.getWorld().getName(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                entity instanceof ItemFrame);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Without this the dedupe entry would stay in the map after the player leaves.
        holderClicks.remove(event.getPlayer().getUniqueId());
        ctx.inspector.remove(event.getPlayer().getUniqueId());
        ctx.results.remove(event.getPlayer().getUniqueId());
    }
}
