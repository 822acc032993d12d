/* Stand-in for Paper's org.bukkit.event.player.PlayerBucketEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/** Fired before the block changes; getBlock is the cell that gets or loses the liquid. */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private final Block block;
    private final Block clicked;
    private final BlockFace face;
    private final Material bucket;
    private @Nullable ItemStack itemStack;
    private final EquipmentSlot hand;

    protected PlayerBucketEvent(Player who, Block block, Block clicked, BlockFace face,
            Material bucket, @Nullable ItemStack itemInHand, EquipmentSlot hand) {
        super(who);
        this.block = block;
        this.clicked = clicked;
        this.face = face;
        this.bucket = bucket;
        this.itemStack = itemInHand;
        this.hand = hand;
    }

    /** The bucket the player holds when the event fires. */
    public Material getBucket() {
        return bucket;
    }

    /** The item the player holds afterwards. */
    public @Nullable ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(@Nullable ItemStack item) {
        itemStack = item;
    }

    public Block getBlock() {
        return block;
    }

    public Block getBlockClicked() {
        return clicked;
    }

    public BlockFace getBlockFace() {
        return face;
    }

    public EquipmentSlot getHand() {
        return hand;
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
}
