/* Stand-in for Paper's org.bukkit.event.block.SignChangeEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

/** Fired before the new lines are written to the sign; handlers may change them. */
public class SignChangeEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final List<Component> lines;
    private final Side side;

    public SignChangeEvent(Block block, Player player, List<Component> lines, Side side) {
        super(block);
        this.player = player;
        this.lines = new ArrayList<>(lines);
        this.side = side;
    }

    public Player getPlayer() {
        return player;
    }

    public List<Component> lines() {
        return lines;
    }

    public @Nullable Component line(int index) {
        return lines.get(index);
    }

    public void line(int index, @Nullable Component line) {
        lines.set(index, line == null ? Component.empty() : line);
    }

    public Side getSide() {
        return side;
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
