// Stand-in implementation of Paper's DoubleChestInventory: 54 slots over the two halves' block entities, held by a
// DoubleChest. Written for the stand-in; not copied from Paper's source.
package standin;

import org.bukkit.Location;
import org.bukkit.block.DoubleChest;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

public final class DoubleChestInv extends StandInInventory implements DoubleChestInventory {
    private final TileInventory left;
    private final TileInventory right;

    /** left holds slots 0-26: the half whose chest type is "right", as in the game. */
    DoubleChestInv(TileInventory left, TileInventory right) {
        super(InventoryType.CHEST, new ItemStack[0], null);
        this.left = left;
        this.right = right;
    }

    @Override @Nullable ItemStack raw(int index) { return index < left.getSize() ? left.raw(index) : right.raw(index - left.getSize()); }

    @Override void raw(int index, @Nullable ItemStack item) {
        if (index < left.getSize()) left.raw(index, item);
        else right.raw(index - left.getSize(), item);
    }

    @Override public int getSize() { return left.getSize() + right.getSize(); }

    @Override public Inventory getLeftSide() { return left; }

    @Override public Inventory getRightSide() { return right; }

    @Override public @Nullable DoubleChest getHolder() { return new DoubleChest(this); }

    @Override public @Nullable DoubleChest getHolder(boolean useSnapshot) { return getHolder(); }

    /** Halfway between the two halves' block locations. */
    @Override public Location getLocation() {
        Location a = left.getLocation(), b = right.getLocation();
        return new Location(a.getWorld(), (a.getX() + b.getX()) / 2, a.getY(), (a.getZ() + b.getZ()) / 2);
    }

    @Override public boolean equals(Object o) {
        return o instanceof DoubleChestInv d && d.left.equals(left) && d.right.equals(right);
    }

    @Override public int hashCode() { return left.hashCode() * 31 + right.hashCode(); }
}
