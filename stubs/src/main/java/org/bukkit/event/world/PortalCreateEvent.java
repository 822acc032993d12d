/* Stand-in for Paper's org.bukkit.event.world.PortalCreateEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

/** A portal about to appear; getBlocks holds the planned states. */
public class PortalCreateEvent extends WorldEvent implements Cancellable {
    public enum CreateReason { FIRE, NETHER_PAIR, END_PLATFORM }

    private final List<BlockState> blocks;
    private final @Nullable Entity entity;
    private final CreateReason reason;

    public PortalCreateEvent(List<BlockState> blocks, World world, @Nullable Entity entity,
            CreateReason reason) {
        super(world);
        this.blocks = blocks;
        this.entity = entity;
        this.reason = reason;
    }

    public List<BlockState> getBlocks() {
        return blocks;
    }

    public @Nullable Entity getEntity() {
        return entity;
    }

    public CreateReason getReason() {
        return reason;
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
