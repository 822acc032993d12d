// Stand-in implementation of Paper's block states: getState() captures a copy of the block data and block entity
// that update() writes back; getState(false) works on the live block entity. Container getInventory() is the live
// inventory, getSnapshotInventory() the captured one, as in Paper. Written for the stand-in; not copied from Paper.
package standin;

import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.block.Container;
import org.bukkit.block.DecoratedPot;
import org.bukkit.block.Dispenser;
import org.bukkit.block.Dropper;
import org.bukkit.block.Furnace;
import org.bukkit.block.Hopper;
import org.bukkit.block.Jukebox;
import org.bukkit.block.Lectern;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.ChiseledBookshelfInventory;
import org.bukkit.inventory.DecoratedPotInventory;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.JukeboxInventory;
import org.jspecify.annotations.Nullable;

public class StandInBlockState implements BlockState {
    final StandInWorld world;
    final int x;
    final int y;
    final int z;
    StandInBlockData data;

    StandInBlockState(StandInBlock block) {
        this.world = block.world;
        this.x = block.x;
        this.y = block.y;
        this.z = block.z;
        this.data = world.data(x, y, z).clone();
    }

    static BlockState of(StandInBlock block, boolean snapshot) {
        Tile live = block.world.tile(block.x, block.y, block.z);
        if (live == null) return new StandInBlockState(block);
        return switch (live.kind) {
            case SIGN -> new SignState(block, live, snapshot);
            case CHEST -> new ChestState(block, live, snapshot);
            case BARREL -> new BarrelState(block, live, snapshot);
            case HOPPER -> new HopperState(block, live, snapshot);
            case FURNACE -> new FurnaceState(block, live, snapshot);
            case DISPENSER -> new DispenserState(block, live, snapshot);
            case DROPPER -> new DropperState(block, live, snapshot);
            case SHULKER_BOX -> new ShulkerBoxState(block, live, snapshot);
            case LECTERN -> new LecternState(block, live, snapshot);
            case JUKEBOX -> new JukeboxState(block, live, snapshot);
            case CHISELED_BOOKSHELF -> new BookshelfState(block, live, snapshot);
            case DECORATED_POT -> new PotState(block, live, snapshot);
            case PLAIN -> new StandInBlockState(block);
        };
    }

    @Override public Block getBlock() { return world.getBlockAt(x, y, z); }

    @Override public Material getType() { return data.getMaterial(); }

    @Override public void setType(Material type) {
        if (type != data.getMaterial()) data = StandInBlockData.of(type);
    }

    @Override public BlockData getBlockData() { return data.clone(); }

    @Override public void setBlockData(BlockData blockData) { data = ((StandInBlockData) blockData).clone(); }

    @Override public World getWorld() { return world; }

    @Override public int getX() { return x; }

    @Override public int getY() { return y; }

    @Override public int getZ() { return z; }

    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override public @Nullable Location getLocation(@Nullable Location loc) { return getBlock().getLocation(loc); }

    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }

    @Override public boolean isPlaced() { return true; }

    @Override public BlockState copy() {
        StandInBlockState copy = new StandInBlockState(new StandInBlock(world, x, y, z));
        copy.data = data.clone();
        return copy;
    }

    @Override public boolean update() { return update(false, true); }

    @Override public boolean update(boolean force) { return update(force, true); }

    /** Writes the captured type and data (and block entity contents) back; without force only onto the same type. */
    @Override public boolean update(boolean force, boolean applyPhysics) {
        if (!force && world.data(x, y, z).getMaterial() != data.getMaterial()) return false;
        world.set(x, y, z, data, applyPhysics);
        writeTile();
        return true;
    }

    void writeTile() {}

    @Override public String toString() {
        return getClass().getSimpleName() + "{" + world.getName() + "," + x + "," + y + "," + z + "," + data.getAsString() + "}";
    }

    /** A state with a block entity: the live one, or a copy for a snapshot. */
    abstract static class TileBase extends StandInBlockState implements TileState {
        final Tile tile;
        final boolean snapshot;

        TileBase(StandInBlock block, Tile live, boolean snapshot) {
            super(block);
            this.snapshot = snapshot;
            this.tile = snapshot ? live.copy(this) : live;
        }

        @Override public boolean isSnapshot() { return snapshot; }

        @Override void writeTile() {
            Tile live = world.tile(x, y, z);
            if (live != null && live != tile && live.kind == tile.kind) live.copyFrom(tile);
        }

        @Override public BlockState copy() {
            StandInBlockState copy = (StandInBlockState) StandInBlockState.of(new StandInBlock(world, x, y, z), true);
            copy.data = data.clone();
            if (copy instanceof TileBase t && t.tile.kind == tile.kind) t.tile.copyFrom(tile);
            return copy;
        }

        /** The world's current inventory at this position, or the captured one when the block changed since. */
        Inventory live() {
            Tile t = world.tile(x, y, z);
            return TileInventory.of(t != null && t.kind == tile.kind ? t : tile);
        }

        Inventory captured() { return TileInventory.of(tile); }
    }

    static final class SignState extends TileBase implements Sign {
        SignState(StandInBlock b, Tile t, boolean s) { super(b, t, s); }

        @Override public SignSide getSide(Side side) { return tile.side(side); }

        @Override public boolean isWaxed() { return tile.waxed; }

        @Override public void setWaxed(boolean waxed) { tile.waxed = waxed; }
    }

    abstract static class ContainerState extends TileBase implements Container {
        ContainerState(StandInBlock b, Tile t, boolean s) { super(b, t, s); }

        @Override public Inventory getInventory() { return live(); }

        @Override public Inventory getSnapshotInventory() { return captured(); }
    }

    static final class ChestState extends ContainerState implements Chest {
        ChestState(StandInBlock b, Tile t, boolean s) { super(b, t, s); }

        /** Both halves when this chest is part of a double chest. */
        @Override public Inventory getInventory() {
            Inventory own = live();
            StandInBlock partner = world.chestPartner(x, y, z);
            if (partner == null || !(own instanceof TileInventory mine)) return own;
            Tile other = world.tile(partner.x, partner.y, partner.z);
            if (other == null) return own;
            boolean first = "right".equals(world.data(x, y, z).get("type"));
            return first ? new DoubleChestInv(mine, TileInventory.of(other)) : new DoubleChestInv(TileInventory.of(other), mine);
        }

        @Override public Inventory getBlockInventory() { return live(); }
    }

    static final class BarrelState extends ContainerState implements Barrel {
        BarrelState(StandInBlock b, Tile t, boolean s) { super(b, t, s); }
    }

    static final class HopperState extends ContainerState implements Hopper {
        HopperState(StandInBlock b, Tile t, boolean s) { super(b, t, s); }
    }

    static final class DispenserState extends ContainerState implements Dispenser {
        DispenserState(StandInBlock b, Tile t, boolean s) { super(b, t, s); }
    }

    static final class DropperState extends ContainerState implements Dropper {
        DropperState(StandInBlock b, Tile t, boolean s) { super(b, t, s); }
    }

    static final class ShulkerBoxState extends ContainerState implements ShulkerBox {
        ShulkerBoxState(StandInBlock b, Tile t, boolean s) { super(b, t, s); }

        @Override public @Nullable DyeColor getColor() {
            String n = getType().name();
            return n.equals("SHULKER_BOX") ? null : DyeColor.valueOf(n.substring(0, n.length() - "_SHULKER_BOX".length()));
        }
    }

    static final class FurnaceState extends ContainerState implements Furnace {
        FurnaceState(StandInBlock b, Tile t, boolean s) { super(b, t, s); }

        @Override public FurnaceInventory getInventory() { return (FurnaceInventory) live(); }

        @Override public FurnaceInventory getSnapshotInventory() { return (FurnaceInventory) captured(); }
    }

    static final class LecternState extends TileBase implements Lectern {
        LecternState(StandInBlock b, Tile t, boolean s) { super(b, t, s); }

        @Override public int getPage() { return tile.page; }

        /**
         * The page is stored as given, unlike Paper, where the lectern clamps it to the pages of
         * the book it holds.
         */
        @Override public void setPage(int page) { tile.page = page; }

        @Override public Inventory getInventory() { return live(); }

        @Override public Inventory getSnapshotInventory() { return captured(); }
    }

    static final class JukeboxState extends TileBase implements Jukebox {
        JukeboxState(StandInBlock b, Tile t, boolean s) { super(b, t, s); }

        @Override public Material getPlaying() { return getRecord().getType(); }

        @Override public void setPlaying(@Nullable Material record) {
            setRecord(record == null || record.isAir() ? null : new ItemStack(record));
        }

        @Override public boolean hasRecord() { return tile.items[0] != null && !tile.items[0].isEmpty(); }

        @Override public ItemStack getRecord() { return hasRecord() ? tile.items[0].clone() : ItemStack.empty(); }

        @Override public void setRecord(@Nullable ItemStack record) {
            tile.items[0] = record == null || record.isEmpty() ? null : record.asOne();
            data.bool("has_record", tile.items[0] != null);
            tile.changed();
        }

        @Override public JukeboxInventory getInventory() { return (JukeboxInventory) live(); }

        @Override public JukeboxInventory getSnapshotInventory() { return (JukeboxInventory) captured(); }
    }

    static final class BookshelfState extends TileBase implements ChiseledBookshelf {
        BookshelfState(StandInBlock b, Tile t, boolean s) { super(b, t, s); }

        @Override public int getLastInteractedSlot() { return tile.lastSlot; }

        @Override public void setLastInteractedSlot(int slot) { tile.lastSlot = slot; }

        @Override public ChiseledBookshelfInventory getInventory() { return (ChiseledBookshelfInventory) live(); }

        @Override public ChiseledBookshelfInventory getSnapshotInventory() { return (ChiseledBookshelfInventory) captured(); }
    }

    static final class PotState extends TileBase implements DecoratedPot {
        PotState(StandInBlock b, Tile t, boolean s) { super(b, t, s); }

        @Override public DecoratedPotInventory getInventory() { return (DecoratedPotInventory) live(); }

        @Override public DecoratedPotInventory getSnapshotInventory() { return (DecoratedPotInventory) captured(); }
    }
}
