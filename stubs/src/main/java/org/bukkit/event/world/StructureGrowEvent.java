/* Stand-in for Paper's org.bukkit.event.world.StructureGrowEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.block.BlockState;
import org.jspecify.annotations.Nullable;

/** A tree or mushroom about to grow; getBlocks holds the planned states (mutable). */
public class StructureGrowEvent extends WorldEvent implements Cancellable {
    private final Location location;
    private final boolean bonemeal;
    private final @Nullable Player player;
    private final List<BlockState> blocks;

    public StructureGrowEvent(Location location, boolean bonemeal, @Nullable Player player,
            List<BlockState> blocks) {
        super(location.getWorld());
        this.location = location;
        this.bonemeal = bonemeal;
        this.player = player;
        this.blocks = blocks;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isFromBonemeal() {
        return bonemeal;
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
