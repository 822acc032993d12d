/* Stand-in for Paper's org.bukkit.event.block.BlockExplodeEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** The exploding block is already gone (its old state is kept); blockList is mutable. */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final BlockState explodedState;
    private final List<Block> blocks;
    private float yield;

    public BlockExplodeEvent(Block what, BlockState explodedState, List<Block> blocks, float yield) {
        super(what);
        this.explodedState = explodedState;
        this.blocks = blocks;
        this.yield = yield;
    }

    public BlockState getExplodedBlockState() {
        return explodedState;
    }

    public List<Block> blockList() {
        return blocks;
    }

    public float getYield() {
        return yield;
    }

    public void setYield(float yield) {
        this.yield = yield;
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
