/* Stand-in for Paper's org.bukkit.event.hanging.HangingPlaceEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.hanging;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/** The entity exists but is not yet in the world; a cancel drops it. */
public class HangingPlaceEvent extends HangingEvent implements Cancellable {
    private final @Nullable Player player;
    private final Block block;
    private final BlockFace face;
    private final @Nullable EquipmentSlot hand;
    private final @Nullable ItemStack itemStack;

    public HangingPlaceEvent(Hanging hanging, @Nullable Player player, Block block, BlockFace face,
            @Nullable EquipmentSlot hand, @Nullable ItemStack itemStack) {
        super(hanging);
        this.player = player;
        this.block = block;
        this.face = face;
        this.hand = hand;
        this.itemStack = itemStack;
    }

    public @Nullable Player getPlayer() {
        return player;
    }

    /** The block the entity hangs on. */
    public Block getBlock() {
        return block;
    }

    public BlockFace getBlockFace() {
        return face;
    }

    public @Nullable EquipmentSlot getHand() {
        return hand;
    }

    public @Nullable ItemStack getItemStack() {
        return itemStack;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
