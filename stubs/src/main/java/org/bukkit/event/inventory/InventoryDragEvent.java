/* Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/** Fired before the dragged stacks land; getNewItems maps raw slots to the stacks they will hold. */
public class InventoryDragEvent extends InventoryInteractEvent {
    private final DragType type;
    private final Map<Integer, ItemStack> addedItems;
    private final Set<Integer> containerSlots = new LinkedHashSet<>();
    private final ItemStack oldCursor;
    private @Nullable ItemStack newCursor;

    public InventoryDragEvent(InventoryView what, @Nullable ItemStack newCursor, ItemStack oldCursor,
            boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.type = right ? DragType.SINGLE : DragType.EVEN;
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.addedItems = Collections.unmodifiableMap(new HashMap<>(slots));
        for (Integer raw : slots.keySet()) containerSlots.add(what.convertSlot(raw));
    }

    public Map<Integer, ItemStack> getNewItems() {
        return addedItems;
    }

    public Set<Integer> getRawSlots() {
        return addedItems.keySet();
    }

    public Set<Integer> getInventorySlots() {
        return Collections.unmodifiableSet(containerSlots);
    }

    public @Nullable ItemStack getCursor() {
        return newCursor;
    }

    public void setCursor(@Nullable ItemStack cursor) {
        newCursor = cursor;
    }

    public ItemStack getOldCursor() {
        return oldCursor.clone();
    }

    public DragType getType() {
        return type;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
