package me.fennoto.justlogs.util;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Serializes item stacks for logging and rebuilds them from logged data.
 *
 * <p>Plain items are stored by material alone with {@code null} data, while items with meta
 * (named, enchanted, …) serialize the whole stack into the data bytes.
 */
public final class Items {
    private Items() {
    }

    /**
     * The serialized bytes for a stack, or {@code null} when the material alone is enough.
     *
     * @param stack the stack
     * @return serialized bytes for a stack with meta, {@code null} for a plain item
     */
    public static byte @Nullable [] dataOf(ItemStack stack) {
        // Without meta the material alone identifies the item, so no bytes are stored.
        if (!stack.hasItemMeta()) {
            return null;
        }
        // asOne serializes a single item. The stack size is logged separately and restored by
        // build.
        return stack.asOne().serializeAsBytes();
    }

    /**
     * Rebuilds a stack from logged data, or {@code null} when the material is not an item.
     *
     * @param material the logged material
     * @param amount   the stack size to restore
     * @param data     the serialized item, or {@code null} for a plain item
     * @return the rebuilt stack, possibly with its original meta, or {@code null} to skip
     */
    public static @Nullable ItemStack build(Material material, int amount, byte @Nullable [] data) {
        if (data != null) {
            ItemStack stack = ItemStack.deserializeBytes(data);
            // The logged amount overrides whatever count the serialized stack held.
            stack.setAmount(amount);
            return stack;
        }
        // A material with no item form returns null, which tells the caller to skip it.
        return material.isItem() ? new ItemStack(material, amount) : null;
    }
}
