// Stand-in implementation of Paper's PlayerInventory: 41 slots (hotbar 0-8, storage 9-35, armour 36-39 from feet
// to head, off hand 40) and the held slot. Written for the stand-in; not copied from Paper's source.
package standin;

import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jspecify.annotations.Nullable;

/**
 * Equipment slots map onto fixed indices, and the held slot is a bare field. addItem fills only
 * the first 36 slots, through a view that reads and writes this inventory's own array.
 */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private final HumanEntity owner;
    private int held;

    public StandInPlayerInventory(HumanEntity owner) {
        super(InventoryType.PLAYER, new ItemStack[41], owner);
        this.owner = owner;
    }

    private int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        };
    }

    private static ItemStack orAir(@Nullable ItemStack s) { return s == null ? ItemStack.empty() : s; }

    @Override public ItemStack getItemInMainHand() { return orAir(getItem(held)); }

    @Override public void setItemInMainHand(@Nullable ItemStack item) { setItem(held, item); }

    @Override public ItemStack getItemInOffHand() { return orAir(getItem(40)); }

    @Override public void setItemInOffHand(@Nullable ItemStack item) { setItem(40, item); }

    @Override public ItemStack getItem(EquipmentSlot slot) { return orAir(getItem(slotOf(slot))); }

    @Override public void setItem(EquipmentSlot slot, @Nullable ItemStack item) { setItem(slotOf(slot), item); }

    @Override public int getHeldItemSlot() { return held; }

    /**
     * Only the index changes here; Paper also sends the new held slot to the player's client.
     */
    @Override public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    @Override public @Nullable ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }

    @Override public @Nullable ItemStack[] getStorageContents() { return Arrays.copyOfRange(getContents(), 0, 36); }

    @Override public void setStorageContents(@Nullable ItemStack[] items) {
        if (items.length > 36) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected 36 or less");
        for (int i = 0; i < 36; i++) setItem(i, i < items.length ? items[i] : null);
    }

    /** Adding fills the hotbar and storage only, never armour or the off hand. */
    @Override public java.util.HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        StandInInventory storage = new StandInInventory(InventoryType.CHEST, Arrays.copyOf(slots, 36), null) {
            @Override void raw(int index, @Nullable ItemStack item) { StandInPlayerInventory.this.raw(index, item); }

            @Override @Nullable ItemStack raw(int index) { return StandInPlayerInventory.this.raw(index); }
        };
        return storage.addItem(items);
    }

    @Override public @Nullable HumanEntity getHolder() { return owner; }

    @Override public @Nullable HumanEntity getHolder(boolean useSnapshot) { return owner; }

    @Override public Location getLocation() { return owner.getLocation(); }
}
