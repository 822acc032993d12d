/* Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/** Fired before the click changes anything; raw slot -999 is outside the window. */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final int whichSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarKey;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        this(view, rawSlot, click, action, -1);
    }

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action,
            int hotbarKey) {
        super(view);
        this.rawSlot = rawSlot;
        this.whichSlot = rawSlot < 0 ? rawSlot : view.convertSlot(rawSlot);
        this.click = click;
        this.action = action;
        this.hotbarKey = hotbarKey;
    }

    public ItemStack getCursor() {
        return getWhoClicked().getItemOnCursor();
    }

    public @Nullable ItemStack getCurrentItem() {
        return rawSlot < 0 ? null : transaction.getItem(rawSlot);
    }

    /**
     * For a slot outside the window (negative raw slot) this stub discards the item, unlike
     * Bukkit, which keeps it so that getCurrentItem returns it afterwards.
     */
    public void setCurrentItem(@Nullable ItemStack item) {
        if (rawSlot >= 0) transaction.setItem(rawSlot, item);
    }

    public @Nullable Inventory getClickedInventory() {
        return rawSlot < 0 ? null : transaction.getInventory(rawSlot);
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    /** The slot index within the clicked inventory. */
    public int getSlot() {
        return whichSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getHotbarButton() {
        return hotbarKey;
    }

    public InventoryAction getAction() {
        return action;
    }

    public ClickType getClick() {
        return click;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
