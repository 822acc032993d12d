/* Stand-in for Paper's com.destroystokyo.paper.event.block.BlockDestroyEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package com.destroystokyo.paper.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;

/** A block removed by the game itself (lost support, ...), fired before it changes. */
public class BlockDestroyEvent extends BlockEvent implements Cancellable {
    private final BlockData newState;
    private final BlockData effectBlock;
    private boolean willDrop;
    private boolean playEffect = true;

    public BlockDestroyEvent(Block block, BlockData newState, BlockData effectBlock, boolean willDrop) {
        super(block);
        this.newState = newState;
        this.effectBlock = effectBlock;
        this.willDrop = willDrop;
    }

    public BlockData getNewState() {
        return newState;
    }

    public BlockData getEffectBlock() {
        return effectBlock;
    }

    public boolean willDrop() {
        return willDrop;
    }

    public void setWillDrop(boolean willDrop) {
        this.willDrop = willDrop;
    }

    public boolean playEffect() {
        return playEffect;
    }

    public void setPlayEffect(boolean playEffect) {
        this.playEffect = playEffect;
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
