// Stand-in implementation of Paper's InventoryView: a top inventory over the player's own. Raw slots count the top
// first; below it come the player's storage rows (slots 9-35) and then the hotbar (0-8), as in the game.
// Written for the stand-in; not copied from Paper's source.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jspecify.annotations.Nullable;

public final class StandInInventoryView implements InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;

    public StandInInventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    @Override public Inventory getTopInventory() { return top; }

    @Override public Inventory getBottomInventory() { return bottom; }

    @Override public HumanEntity getPlayer() { return player; }

    @Override public InventoryType getType() { return top.getType(); }

    @Override public @Nullable Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int r = rawSlot - top.getSize();
        if (!(bottom instanceof PlayerInventory)) return r;
        return r < 27 ? r + 9 : r - 27;
    }

    @Override public int countSlots() { return top.getSize() + (bottom instanceof PlayerInventory ? 36 : bottom.getSize()); }

    @Override public void setItem(int slot, @Nullable ItemStack item) {
        Inventory inv = getInventory(slot);
        if (inv != null) inv.setItem(convertSlot(slot), item);
    }

    @Override public @Nullable ItemStack getItem(int slot) {
        Inventory inv = getInventory(slot);
        return inv == null ? null : inv.getItem(convertSlot(slot));
    }

    /** The cursor is the player's (HumanEntity.getItemOnCursor). */
    @Override public void setCursor(@Nullable ItemStack item) { player.setItemOnCursor(item); }

    @Override public ItemStack getCursor() { return player.getItemOnCursor(); }
}
