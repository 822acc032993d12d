/* Stand-in for Paper's org.bukkit.event.player.PlayerAttemptPickupItemEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Fired before EntityPickupItemEvent, whether or not the inventory has room. */
public class PlayerAttemptPickupItemEvent extends PlayerEvent implements Cancellable {
    private final Item item;
    private final int remaining;
    private boolean flyAtPlayer = true;

    public PlayerAttemptPickupItemEvent(Player who, Item item, int remaining) {
        super(who);
        this.item = item;
        this.remaining = remaining;
    }

    public Item getItem() {
        return item;
    }

    public int getRemaining() {
        return remaining;
    }

    public boolean getFlyAtPlayer() {
        return flyAtPlayer;
    }

    public void setFlyAtPlayer(boolean fly) {
        flyAtPlayer = fly;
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
