// Stand-in world: the block entity at one position (inventory slots, sign text, lectern page). The world keeps the
// live one; block state snapshots hold copies. Written for the stand-in; not copied from Paper's source.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

public final class Tile {
    final StandInWorld world;
    final int x;
    final int y;
    final int z;
    final Material material;
    final Blocks.Kind kind;
    final ItemStack[] items;
    final Text front = new Text();
    final Text back = new Text();
    boolean waxed;
    int page;
    int lastSlot = -1;
    /** The snapshot state owning this copy; null for the world's own block entity. */
    @Nullable StandInBlockState owner;

    Tile(StandInWorld world, int x, int y, int z, Material material) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.material = material;
        this.kind = Blocks.kind(material);
        this.items = new ItemStack[kind.slots];
    }

    Tile copy(@Nullable StandInBlockState owner) {
        Tile t = new Tile(world, x, y, z, material);
        t.copyFrom(this);
        t.owner = owner;
        return t;
    }

    /** Takes over the contents of another block entity of the same kind. */
    void copyFrom(Tile o) {
        for (int i = 0; i < items.length && i < o.items.length; i++) items[i] = o.items[i] == null ? null : o.items[i].clone();
        front.copyFrom(o.front);
        back.copyFrom(o.back);
        waxed = o.waxed;
        page = o.page;
        lastSlot = o.lastSlot;
        changed();
    }

    boolean isLive() { return owner == null && world.tileIfPresent(x, y, z) == this; }

    void changed() {
        if (isLive()) world.syncHolderState(this);
    }

    Text side(Side side) { return side == Side.BACK ? back : front; }

    /** One side of a sign's text. */
    static final class Text implements SignSide {
        private final Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};
        private DyeColor color = DyeColor.BLACK;
        private boolean glowing;

        void copyFrom(Text o) {
            System.arraycopy(o.lines, 0, lines, 0, 4);
            color = o.color;
            glowing = o.glowing;
        }

        @Override public List<Component> lines() { return new ArrayList<>(Arrays.asList(lines)); }

        @Override public Component line(int index) { return lines[check(index)]; }

        @Override public void line(int index, Component line) {
            lines[check(index)] = line == null ? Component.empty() : line;
        }

        private static int check(int index) {
            if (index < 0 || index > 3) throw new IndexOutOfBoundsException("Sign line " + index);
            return index;
        }

        @Override public DyeColor getColor() { return color; }

        @Override public void setColor(DyeColor color) { this.color = color == null ? DyeColor.BLACK : color; }

        @Override public boolean isGlowingText() { return glowing; }

        @Override public void setGlowingText(boolean glowing) { this.glowing = glowing; }
    }
}
