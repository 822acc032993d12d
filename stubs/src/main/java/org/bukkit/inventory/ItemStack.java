// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.jspecify.annotations.Nullable;
import standin.StandInItemMeta;

public class ItemStack implements Cloneable {
    /** Stand-in format: "JLIS" magic, version, material name, amount, optional display name and lore as JSON. */
    private static final int MAGIC = 0x4A4C4953;
    private static final int VERSION = 1;

    private Material type;
    private int amount;
    private @Nullable StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this(stack.type, stack.amount);
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    public static ItemStack of(Material type) { return of(type, 1); }

    public static ItemStack of(Material type, int amount) {
        if (!type.isItem()) throw new IllegalArgumentException(type + " isn't an item");
        return new ItemStack(type, amount);
    }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }

    public void setType(Material type) { this.type = Objects.requireNonNull(type, "type"); }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /**
     * Reads only the material's limit, unlike Paper, where a max stack size set on the item itself
     * comes first, so such stacks report a different limit here.
     */
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public ItemStack asOne() { return asQuantity(1); }

    public ItemStack asQuantity(int qty) {
        ItemStack copy = clone();
        copy.amount = qty;
        return copy;
    }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta (an empty one when there is none); null for air. */
    public @Nullable ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new StandInItemMeta() : meta.clone();
    }

    public boolean setItemMeta(@Nullable ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) return false;
        StandInItemMeta copy = ((StandInItemMeta) itemMeta).clone();
        meta = copy.isEmpty() ? null : copy;
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        ItemMeta m = getItemMeta();
        if (m == null) return false;
        consumer.accept(m);
        return setItemMeta(m);
    }

    public boolean isSimilar(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        return type == stack.type && Objects.equals(metaOrNull(), stack.metaOrNull());
    }

    private @Nullable StandInItemMeta metaOrNull() { return hasItemMeta() ? meta : null; }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override public int hashCode() { return Objects.hash(type, amount, metaOrNull()); }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    /**
     * Keeps only the material, amount, display name and lore, so any other meta is lost on a round
     * trip, unlike Paper, which writes the item's full data.
     */
    public byte[] serializeAsBytes() {
        if (isEmpty()) throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        GsonComponentSerializer json = GsonComponentSerializer.gson();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeByte(VERSION);
            out.writeUTF(type.name());
            out.writeInt(amount);
            Component name = hasItemMeta() ? meta.displayName() : null;
            List<Component> lore = hasItemMeta() ? meta.lore() : null;
            out.writeBoolean(name != null);
            if (name != null) out.writeUTF(json.serialize(name));
            out.writeInt(lore == null ? -1 : lore.size());
            if (lore != null) for (Component line : lore) out.writeUTF(json.serialize(line));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads only the format that serializeAsBytes above writes; item bytes produced by Paper fail
     * the header check here and throw IllegalArgumentException.
     */
    public static ItemStack deserializeBytes(byte[] bytes) {
        GsonComponentSerializer json = GsonComponentSerializer.gson();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC || in.readByte() != VERSION) throw new IllegalArgumentException("Not a serialized item");
            String name = in.readUTF();
            Material type = Material.getMaterial(name);
            if (type == null) throw new IllegalArgumentException("Unknown item " + name);
            ItemStack stack = new ItemStack(type, in.readInt());
            StandInItemMeta meta = new StandInItemMeta();
            if (in.readBoolean()) meta.displayName(json.deserialize(in.readUTF()));
            int lines = in.readInt();
            if (lines >= 0) {
                List<Component> lore = new ArrayList<>(lines);
                for (int i = 0; i < lines; i++) lore.add(json.deserialize(in.readUTF()));
                meta.lore(lore);
            }
            if (in.available() > 0) throw new IllegalArgumentException("Trailing bytes after serialized item");
            stack.setItemMeta(meta);
            return stack;
        } catch (IOException e) {
            throw new IllegalArgumentException("Malformed serialized item", e);
        }
    }
}
