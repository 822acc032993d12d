// Stand-in implementation of Paper's Inventory over an array of slots: empty slots read as null, stacks read are
// live mirrors of their slot, stacks written are copied. Written for the stand-in; not copied from Paper's source.
package standin;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.ListIterator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Holders are kept exactly as they were passed in, and only entity holders have a location, so
 * block-backed inventories behave more simply than Paper's; otherwise the slot rules follow
 * Paper's inventories.
 */
public class StandInInventory implements Inventory {
    final ItemStack[] slots;
    private final InventoryType type;
    private final @Nullable InventoryHolder holder;
    private int maxStackSize = 64;

    /** An inventory of no block, e.g. a minecart's or a custom one. */
    public StandInInventory(InventoryType type, int size, @Nullable InventoryHolder holder) {
        this(type, new ItemStack[size], holder);
    }

    StandInInventory(InventoryType type, ItemStack[] slots, @Nullable InventoryHolder holder) {
        this.type = type;
        this.slots = slots;
        this.holder = holder;
    }

    @Nullable ItemStack raw(int index) { return slots[index]; }

    void raw(int index, @Nullable ItemStack item) {
        slots[index] = item;
        changed();
    }

    void changed() {}

    private void check(int index) {
        if (index < 0 || index >= getSize()) throw new ArrayIndexOutOfBoundsException("Slot " + index + " of " + getSize());
    }

    @Override public int getSize() { return slots.length; }

    @Override public int getMaxStackSize() { return maxStackSize; }

    @Override public void setMaxStackSize(int size) { maxStackSize = size; }

    @Override public @Nullable ItemStack getItem(int index) {
        check(index);
        ItemStack s = raw(index);
        return s == null || s.isEmpty() ? null : s;
    }

    @Override public void setItem(int index, @Nullable ItemStack item) {
        check(index);
        raw(index, item == null || item.isEmpty() ? null : item.clone());
    }

    private int limit(ItemStack item) { return Math.max(1, Math.min(item.getMaxStackSize(), getMaxStackSize())); }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int toAdd = item.getAmount();
            int max = limit(item);
            for (int s = 0; s < getSize() && toAdd > 0; s++) {
                ItemStack slot = getItem(s);
                if (slot != null && slot.isSimilar(item) && slot.getAmount() < max) {
                    int n = Math.min(max - slot.getAmount(), toAdd);
                    slot.setAmount(slot.getAmount() + n);
                    raw(s, slot);
                    toAdd -= n;
                }
            }
            for (int s = 0; s < getSize() && toAdd > 0; s++) {
                if (getItem(s) == null) {
                    int n = Math.min(max, toAdd);
                    raw(s, item.asQuantity(n));
                    toAdd -= n;
                }
            }
            if (toAdd > 0) left.put(i, item.asQuantity(toAdd));
        }
        return left;
    }

    @Override public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int toRemove = item.getAmount();
            for (int s = 0; s < getSize() && toRemove > 0; s++) {
                ItemStack slot = getItem(s);
                if (slot == null || !slot.isSimilar(item)) continue;
                int n = Math.min(slot.getAmount(), toRemove);
                slot.setAmount(slot.getAmount() - n);
                raw(s, slot.getAmount() <= 0 ? null : slot);
                toRemove -= n;
            }
            if (toRemove > 0) left.put(i, item.asQuantity(toRemove));
        }
        return left;
    }

    @Override public @Nullable ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[getSize()];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override public void setContents(@Nullable ItemStack[] items) {
        if (items.length > getSize()) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + getSize() + " or less");
        for (int i = 0; i < getSize(); i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override public @Nullable ItemStack[] getStorageContents() { return getContents(); }

    @Override public void setStorageContents(@Nullable ItemStack[] items) { setContents(items); }

    @Override public boolean contains(Material material) { return first(material) >= 0; }

    @Override public boolean contains(@Nullable ItemStack item) { return item != null && first(item) >= 0; }

    @Override public boolean containsAtLeast(@Nullable ItemStack item, int amount) {
        if (item == null) return false;
        if (amount <= 0) return true;
        int count = 0;
        for (ItemStack s : getContents()) if (s != null && s.isSimilar(item)) count += s.getAmount();
        return count >= amount;
    }

    @Override public int first(Material material) {
        for (int i = 0; i < getSize(); i++) {
            ItemStack s = getItem(i);
            if (s != null && s.getType() == material) return i;
        }
        return -1;
    }

    @Override public int first(ItemStack item) {
        for (int i = 0; i < getSize(); i++) if (item.equals(getItem(i))) return i;
        return -1;
    }

    @Override public int firstEmpty() {
        for (int i = 0; i < getSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    @Override public boolean isEmpty() {
        for (int i = 0; i < getSize(); i++) if (getItem(i) != null) return false;
        return true;
    }

    @Override public void remove(Material material) {
        for (int i = 0; i < getSize(); i++) {
            ItemStack s = getItem(i);
            if (s != null && s.getType() == material) clear(i);
        }
    }

    @Override public void remove(ItemStack item) {
        for (int i = 0; i < getSize(); i++) if (item.equals(getItem(i))) clear(i);
    }

    @Override public void clear(int index) { setItem(index, null); }

    @Override public void clear() { for (int i = 0; i < getSize(); i++) clear(i); }

    @Override public InventoryType getType() { return type; }

    @Override public @Nullable InventoryHolder getHolder() { return getHolder(true); }

    /**
     * useSnapshot is ignored and the stored holder comes back as is, whereas Paper builds a fresh
     * block-state snapshot for a block holder when it is true.
     */
    @Override public @Nullable InventoryHolder getHolder(boolean useSnapshot) { return holder; }

    @Override public ListIterator<ItemStack> iterator() {
        return new AbstractList<ItemStack>() {
            @Override public ItemStack get(int i) { return getItem(i); }

            @Override public ItemStack set(int i, ItemStack item) {
                ItemStack old = getItem(i);
                setItem(i, item);
                return old;
            }

            @Override public int size() { return getSize(); }
        }.listIterator();
    }

    /**
     * A holder that is not an entity gives null here, while Paper gives the block's location for
     * the inventory of a container block.
     */
    @Override public @Nullable Location getLocation() {
        return holder instanceof org.bukkit.entity.Entity e ? e.getLocation() : null;
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInInventory i && i.getClass() == getClass() && i.slots == slots;
    }

    @Override public int hashCode() { return System.identityHashCode(slots); }

    @Override public String toString() { return getClass().getSimpleName() + "{" + type + ", " + getSize() + " slots}"; }
}
