/* Stand-in for Paper's org.bukkit.event.block.BlockFertilizeEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

public class BlockFertilizeEvent extends BlockEvent implements Cancellable {
    private final @Nullable Player player;
    private final List<BlockState> blocks;

    public BlockFertilizeEvent(Block block, @Nullable Player player, List<BlockState> blocks) {
        super(block);
        this.player = player;
        this.blocks = blocks;
    }

    public @Nullable Player getPlayer() {
        return player;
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
