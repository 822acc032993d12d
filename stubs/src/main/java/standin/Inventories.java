// Stand-in factory for inventories that belong to no block: entity inventories, a player's own inventory and
// crafting grid, and views. Written for the stand-in; not copied from Paper's source.
package standin;

import java.util.Arrays;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.jspecify.annotations.Nullable;

public final class Inventories {
    private Inventories() {}

    /** An inventory of the type's default size held by holder (a minecart, a custom holder...). */
    public static Inventory create(@Nullable InventoryHolder holder, InventoryType type) {
        return new StandInInventory(type, type.getDefaultSize(), holder);
    }

    public static Inventory create(@Nullable InventoryHolder holder, InventoryType type, int size) {
        return new StandInInventory(type, size, holder);
    }

    public static PlayerInventory player(HumanEntity owner) { return new StandInPlayerInventory(owner); }

    /** The 2x2 grid of a player's own inventory screen (type CRAFTING, result in slot 0). */
    public static CraftingInventory crafting(HumanEntity owner) { return new Crafting(owner, InventoryType.CRAFTING); }

    public static InventoryView view(HumanEntity player, Inventory top, Inventory bottom) {
        return new StandInInventoryView(top, bottom, player);
    }

    static final class Crafting extends StandInInventory implements CraftingInventory {
        private @Nullable Recipe recipe;

        Crafting(HumanEntity owner, InventoryType type) {
            super(type, type.getDefaultSize(), owner);
        }

        @Override public @Nullable ItemStack getResult() { return getItem(0); }

        @Override public @Nullable ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, getSize()); }

        @Override public void setResult(@Nullable ItemStack newResult) { setItem(0, newResult); }

        @Override public void setMatrix(@Nullable ItemStack[] contents) {
            if (contents.length > getSize() - 1) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + ")");
            for (int i = 1; i < getSize(); i++) setItem(i, i - 1 < contents.length ? contents[i - 1] : null);
        }

        @Override public @Nullable Recipe getRecipe() { return recipe; }

        void setRecipe(@Nullable Recipe recipe) { this.recipe = recipe; }
    }
}
