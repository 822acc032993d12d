/* Stand-in for Paper's org.bukkit.event.player.PlayerTakeLecternBookEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.player;

import org.bukkit.block.Lectern;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/** Fired before the book leaves the lectern. */
public class PlayerTakeLecternBookEvent extends PlayerEvent implements Cancellable {
    private final Lectern lectern;

    public PlayerTakeLecternBookEvent(Player who, Lectern lectern) {
        super(who);
        this.lectern = lectern;
    }

    public Lectern getLectern() {
        return lectern;
    }

    public @Nullable ItemStack getBook() {
        return lectern.getInventory().getItem(0);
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
