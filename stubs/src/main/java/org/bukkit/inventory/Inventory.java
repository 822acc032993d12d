// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.ListIterator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.jspecify.annotations.Nullable;

/** Empty slots read as null. Stacks read from an inventory are live mirrors of the slot, as in the game. */
public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    int getMaxStackSize();

    void setMaxStackSize(int size);

    @Nullable ItemStack getItem(int index);

    void setItem(int index, @Nullable ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    HashMap<Integer, ItemStack> removeItem(ItemStack... items) throws IllegalArgumentException;

    @Nullable ItemStack[] getContents();

    void setContents(@Nullable ItemStack[] items) throws IllegalArgumentException;

    @Nullable ItemStack[] getStorageContents();

    void setStorageContents(@Nullable ItemStack[] items) throws IllegalArgumentException;

    boolean contains(Material material);

    boolean contains(@Nullable ItemStack item);

    boolean containsAtLeast(@Nullable ItemStack item, int amount);

    int first(Material material);

    int first(ItemStack item);

    int firstEmpty();

    boolean isEmpty();

    void remove(Material material);

    void remove(ItemStack item);

    void clear(int index);

    void clear();

    InventoryType getType();

    @Nullable InventoryHolder getHolder();

    @Nullable InventoryHolder getHolder(boolean useSnapshot);

    @Override ListIterator<ItemStack> iterator();

    @Nullable Location getLocation();
}
