/* Stand-in for Paper's org.bukkit.event.block.BlockIgniteEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    public enum IgniteCause { LAVA, FLINT_AND_STEEL, SPREAD, LIGHTNING, FIREBALL, ENDER_CRYSTAL, EXPLOSION, ARROW }

    private final IgniteCause cause;
    private final @Nullable Entity ignitingEntity;
    private final @Nullable Block ignitingBlock;

    /**
     * Only the four-argument form exists here. Bukkit also has constructors that take just the
     * igniting entity or just the igniting block.
     */
    public BlockIgniteEvent(Block block, IgniteCause cause, @Nullable Entity ignitingEntity,
            @Nullable Block ignitingBlock) {
        super(block);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
        this.ignitingBlock = ignitingBlock;
    }

    public IgniteCause getCause() {
        return cause;
    }

    public @Nullable Player getPlayer() {
        return ignitingEntity instanceof Player p ? p : null;
    }

    public @Nullable Entity getIgnitingEntity() {
        return ignitingEntity;
    }

    public @Nullable Block getIgnitingBlock() {
        return ignitingBlock;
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
