/* Stand-in for Paper's org.bukkit.event.player.PlayerInteractEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * A click or a step. Cancelled means the block use is denied; cancelling denies both the block
 * use and the item use.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final @Nullable ItemStack item;
    private final @Nullable Block clicked;
    private final BlockFace face;
    private final @Nullable EquipmentSlot hand;
    private Event.Result useBlock;
    private Event.Result useItem = Event.Result.DEFAULT;

    public PlayerInteractEvent(Player who, Action action, @Nullable ItemStack item,
            @Nullable Block clicked, BlockFace face, @Nullable EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clicked = clicked;
        this.face = face;
        this.hand = hand;
        this.useBlock = clicked == null ? Event.Result.DENY : Event.Result.ALLOW;
    }

    public Action getAction() {
        return action;
    }

    public @Nullable ItemStack getItem() {
        return item;
    }

    public Material getMaterial() {
        return item == null ? Material.AIR : item.getType();
    }

    public boolean hasBlock() {
        return clicked != null;
    }

    public boolean hasItem() {
        return item != null;
    }

    public @Nullable Block getClickedBlock() {
        return clicked;
    }

    public BlockFace getBlockFace() {
        return face;
    }

    public @Nullable EquipmentSlot getHand() {
        return hand;
    }

    public Event.Result useInteractedBlock() {
        return useBlock;
    }

    public void setUseInteractedBlock(Event.Result result) {
        useBlock = result;
    }

    public Event.Result useItemInHand() {
        return useItem;
    }

    public void setUseItemInHand(Event.Result result) {
        useItem = result;
    }

    @Override
    public boolean isCancelled() {
        return useBlock == Event.Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancel) {
        useBlock = cancel ? Event.Result.DENY : useBlock == Event.Result.DENY ? Event.Result.DEFAULT : useBlock;
        useItem = cancel ? Event.Result.DENY : useItem == Event.Result.DENY ? Event.Result.DEFAULT : useItem;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
