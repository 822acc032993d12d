// Stand-in implementation of Paper's block inventories: the slots of one block entity (live, or a snapshot's
// copy). Two inventories are equal when they share the block entity. Written for the stand-in; not copied from Paper.
package standin;

import org.bukkit.Location;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.block.DecoratedPot;
import org.bukkit.block.Furnace;
import org.bukkit.block.Jukebox;
import org.bukkit.inventory.ChiseledBookshelfInventory;
import org.bukkit.inventory.DecoratedPotInventory;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.JukeboxInventory;
import org.jspecify.annotations.Nullable;

/**
 * Wraps one tile's item list as an inventory. `of` picks a furnace, jukebox, chiseled bookshelf or
 * decorated pot subclass by the tile's kind, and their typed getters and setters map to fixed
 * slots. `changed` forwards to the tile. `getHolder` gives the tile's owner if it has one, null
 * when the tile is not live, and otherwise a block state at the tile's coordinates.
 */
public class TileInventory extends StandInInventory {
    final Tile tile;

    TileInventory(Tile tile) {
        super(Blocks.inventoryType(tile.material), tile.items, null);
        this.tile = tile;
        setMaxStackSize(Blocks.maxStack(tile.kind));
    }

    static TileInventory of(Tile tile) {
        return switch (tile.kind) {
            case FURNACE -> new FurnaceInv(tile);
            case JUKEBOX -> new JukeboxInv(tile);
            case CHISELED_BOOKSHELF -> new BookshelfInv(tile);
            case DECORATED_POT -> new PotInv(tile);
            default -> new TileInventory(tile);
        };
    }

    @Override void changed() { tile.changed(); }

    /** The block's state (a new snapshot, or the live state), or the snapshot owning a captured inventory. */
    @Override public @Nullable InventoryHolder getHolder(boolean useSnapshot) {
        if (tile.owner != null) return (InventoryHolder) tile.owner;
        if (!tile.isLive()) return null;
        return (InventoryHolder) StandInBlockState.of(new StandInBlock(tile.world, tile.x, tile.y, tile.z), useSnapshot);
    }

    @Override public Location getLocation() { return new Location(tile.world, tile.x, tile.y, tile.z); }

    static final class FurnaceInv extends TileInventory implements FurnaceInventory {
        FurnaceInv(Tile t) { super(t); }

        @Override public @Nullable ItemStack getSmelting() { return getItem(0); }

        @Override public @Nullable ItemStack getFuel() { return getItem(1); }

        @Override public @Nullable ItemStack getResult() { return getItem(2); }

        @Override public void setSmelting(@Nullable ItemStack s) { setItem(0, s); }

        @Override public void setFuel(@Nullable ItemStack s) { setItem(1, s); }

        @Override public void setResult(@Nullable ItemStack s) { setItem(2, s); }

        @Override public @Nullable Furnace getHolder() { return (Furnace) getHolder(true); }
    }

    static final class JukeboxInv extends TileInventory implements JukeboxInventory {
        JukeboxInv(Tile t) { super(t); }

        @Override public void setRecord(@Nullable ItemStack item) { setItem(0, item == null ? null : item.asOne()); }

        @Override public @Nullable ItemStack getRecord() { return getItem(0); }

        @Override public @Nullable Jukebox getHolder() { return (Jukebox) getHolder(true); }
    }

    static final class BookshelfInv extends TileInventory implements ChiseledBookshelfInventory {
        BookshelfInv(Tile t) { super(t); }

        @Override public @Nullable ChiseledBookshelf getHolder() { return (ChiseledBookshelf) getHolder(true); }
    }

    static final class PotInv extends TileInventory implements DecoratedPotInventory {
        PotInv(Tile t) { super(t); }

        @Override public void setItem(@Nullable ItemStack item) { setItem(0, item); }

        @Override public @Nullable ItemStack getItem() { return getItem(0); }

        @Override public @Nullable DecoratedPot getHolder() { return (DecoratedPot) getHolder(true); }
    }
}
