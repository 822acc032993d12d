/* Stand-in for Paper's org.bukkit.event.block.BlockFormEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.HandlerList;

/** Has its own handlers: BlockGrowEvent handlers do not receive it. */
public class BlockFormEvent extends BlockGrowEvent {
    public BlockFormEvent(Block block, BlockState newState) {
        super(block, newState);
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
