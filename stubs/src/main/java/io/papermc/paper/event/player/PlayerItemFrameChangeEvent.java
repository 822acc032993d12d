/* Stand-in for Paper's io.papermc.paper.event.player.PlayerItemFrameChangeEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package io.papermc.paper.event.player;

import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/** Fired before the frame's item changes; getItemStack is the item put, taken or rotated. */
public class PlayerItemFrameChangeEvent extends PlayerEvent implements Cancellable {
    public enum ItemFrameChangeAction { PLACE, REMOVE, ROTATE }

    private final ItemFrame frame;
    private ItemStack item;
    private final ItemFrameChangeAction action;

    public PlayerItemFrameChangeEvent(Player who, ItemFrame frame, ItemStack item,
            ItemFrameChangeAction action) {
        super(who);
        this.frame = frame;
        this.item = item;
        this.action = action;
    }

    public ItemFrame getItemFrame() {
        return frame;
    }

    public ItemStack getItemStack() {
        return item;
    }

    public void setItemStack(ItemStack item) {
        this.item = item;
    }

    public ItemFrameChangeAction getAction() {
        return action;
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
