/* Stand-in for Paper's org.bukkit.event.inventory.InventoryInteractEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** A click or drag in an open view; cancelled means the result is DENY. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private Event.Result result = Event.Result.DEFAULT;

    protected InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    public HumanEntity getWhoClicked() {
        return transaction.getPlayer();
    }

    public Event.Result getResult() {
        return result;
    }

    public void setResult(Event.Result result) {
        this.result = result;
    }

    @Override
    public boolean isCancelled() {
        return result == Event.Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancel) {
        result = cancel ? Event.Result.DENY : Event.Result.DEFAULT;
    }
}
