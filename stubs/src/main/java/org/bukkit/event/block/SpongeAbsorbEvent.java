/* Stand-in for Paper's org.bukkit.event.block.SpongeAbsorbEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** getBlocks holds the planned states (air) of the water cells the sponge takes. */
public class SpongeAbsorbEvent extends BlockEvent implements Cancellable {
    private final List<BlockState> blocks;

    public SpongeAbsorbEvent(Block sponge, List<BlockState> blocks) {
        super(sponge);
        this.blocks = blocks;
    }

    public List<BlockState> getBlocks() {
        return blocks;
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
