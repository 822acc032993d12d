/* Stand-in for Paper's org.bukkit.event.block.BlockFromToEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockFromToEvent extends BlockEvent implements Cancellable {
    private final Block to;
    private final BlockFace face;

    /**
     * This stub offers only the face form. Bukkit also accepts the target block directly, and that
     * form reports the face as SELF.
     */
    public BlockFromToEvent(Block block, BlockFace face) {
        super(block);
        this.face = face;
        this.to = block.getRelative(face);
    }

    public BlockFace getFace() {
        return face;
    }

    public Block getToBlock() {
        return to;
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
