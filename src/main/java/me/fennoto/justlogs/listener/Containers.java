/*
 * Static helpers that tie inventories to the blocks holding them. A double chest is always named
 * by the block of its left half, so both halves log and look up under one position. snapshot and
 * restore turn one block's own contents into bytes and back: for a double chest that is only the
 * half at that block, because each half is broken, logged and restored as a block of its own. The
 * payload is written and read in one fixed order: the marker int, then per non-empty slot its
 * index, material key, amount and the Items data (length -1 for none), closed by slot -1.
 */
package me.fennoto.justlogs.listener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import me.fennoto.justlogs.util.Items;
import me.fennoto.justlogs.util.Keys;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Block containers: which block stands for an inventory, and their contents as bytes. Every
 * method reads the live block state ({@code getState(false)}), so it must run on the thread that
 * owns the block.
 */
public final class Containers {

    /** Format marker ("JLC", version 1). */
    private static final int CONTAINER_V1 = 1246511873;

    /** Blocks that hold items but open no container screen; HolderListener logs them. */
    private static final Set<Material> DIRECT_HOLDERS = EnumSet.of(
            Material.LECTERN, Material.JUKEBOX, Material.CHISELED_BOOKSHELF, Material.DECORATED_POT);

    private Containers() {}

    /**
     * The block that stands for the whole container: the left half of a double chest, whichever
     * half is given, and the block itself for everything else.
     */
    public static Block normalize(Block block) {
        if (block.getState(false) instanceof Chest chest
                && chest.getInventory() instanceof DoubleChestInventory both) {
            Block left = leftHalf(both);
            if (left != null) return left;
        }
        return block;
    }

    /** Whether the block is a container a player opens: chests, barrels, furnaces, hoppers… */
    public static boolean isContainer(Block block) {
        return block.getState(false) instanceof Container;
    }

    /** Lecterns, jukeboxes, chiseled bookshelves and decorated pots. */
    public static boolean isDirectHolder(Material material) {
        return DIRECT_HOLDERS.contains(material);
    }

    /**
     * The live inventory of the block, both halves for a double chest, or null for a block that
     * holds no items.
     */
    public static @Nullable Inventory inventory(Block block) {
        return block.getState(false) instanceof InventoryHolder holder ? holder.getInventory() : null;
    }

    /**
     * The normalized block an inventory belongs to, or null for inventories of no block (a
     * player's own, an entity's, a plugin's virtual one).
     */
    public static @Nullable Block blockOf(Inventory inventory) {
        // A double chest's holder is the DoubleChest, which is no block state of its own.
        if (inventory instanceof DoubleChestInventory both) return leftHalf(both);
        return inventory.getHolder(false) instanceof BlockState state ? normalize(state.getBlock()) : null;
    }

    private static @Nullable Block leftHalf(DoubleChestInventory both) {
        Location location = both.getLeftSide().getLocation();
        return location == null ? null : location.getBlock();
    }

    /**
     * The block's own contents as bytes, or null when it holds no items or none are in it, so
     * that plain blocks add nothing to their break records.
     */
    public static byte @Nullable [] snapshot(Block block) {
        Inventory inventory = own(block);
        if (inventory == null) return null;
        var bytes = new ByteArrayOutputStream();
        int kept = 0;
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(CONTAINER_V1);
            ItemStack[] contents = inventory.getContents();
            for (int slot = 0; slot < contents.length; slot++) {
                ItemStack item = contents[slot];
                if (item == null || item.getType().isAir() || item.getAmount() <= 0) continue;
                // The same split as the container records: material and amount, plus the
                // serialized item only when it carries meta.
                byte[] data = Items.dataOf(item);
                out.writeInt(slot);
                out.writeUTF(Keys.material(item.getType()));
                out.writeInt(item.getAmount());
                out.writeInt(data == null ? -1 : data.length);
                if (data != null) out.write(data);
                kept++;
            }
            out.writeInt(-1);
        } catch (IOException e) {
            return null;
        }
        return kept == 0 ? null : bytes.toByteArray();
    }

    /**
     * Puts a snapshot back into the block's own inventory, replacing its contents. A payload
     * that is not intact is ignored as a whole, and slots past the inventory's size or items
     * that can no longer be built are left empty.
     */
    public static void restore(Block block, byte[] snapshot) {
        Inventory inventory = own(block);
        if (inventory == null) return;
        // The contents are built in full first, so a payload that fails mid-read leaves the
        // inventory unchanged.
        ItemStack[] contents = new ItemStack[inventory.getSize()];
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(snapshot))) {
            if (in.readInt() != CONTAINER_V1) return;
            for (int slot = in.readInt(); slot >= 0; slot = in.readInt()) {
                Material material = Material.matchMaterial(in.readUTF());
                int amount = in.readInt();
                int length = in.readInt();
                byte[] data = null;
                if (length >= 0) {
                    data = new byte[length];
                    in.readFully(data);
                }
                if (material == null || slot >= contents.length) continue;
                contents[slot] = Items.build(material, amount, data);
            }
        } catch (IOException | IllegalArgumentException ignored) {
            // A truncated or malformed payload: skip the restore.
            return;
        }
        inventory.setContents(contents);
    }

    /** The inventory of this block alone: one half of a double chest, not both. */
    private static @Nullable Inventory own(Block block) {
        BlockState state = block.getState(false);
        if (state instanceof Chest chest) return chest.getBlockInventory();
        return state instanceof InventoryHolder holder ? holder.getInventory() : null;
    }
}
