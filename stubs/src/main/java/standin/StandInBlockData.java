// Stand-in implementation of Paper's BlockData: a material and its sorted state properties, parsed from and
// printed as "minecraft:oak_stairs[facing=north,...]". Written for the stand-in; not copied from Paper's source.
package standin;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.Bell;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.block.data.type.Switch;
import org.jspecify.annotations.Nullable;

public class StandInBlockData implements BlockData {
    private final Material material;
    private TreeMap<String, String> props;
    /** The properties named when parsed from a string; null for data read from the world or made from a Material. */
    private @Nullable TreeSet<String> specified;

    StandInBlockData(Material material, TreeMap<String, String> props, @Nullable TreeSet<String> specified) {
        this.material = material;
        this.props = props;
        this.specified = specified;
    }

    static StandInBlockData create(Material m, TreeMap<String, String> props, @Nullable TreeSet<String> specified) {
        // Materials that Blocks.view files under NONE get the plain class, so if such a block has,
        // say, a facing property, its data still implements no typed view such as Directional,
        // which Paper's data for that block would.
        return switch (Blocks.view(m)) {
            case OPENABLE -> new OpenableData(m, props, specified);
            case DOOR -> new DoorData(m, props, specified);
            case POWERABLE -> new PowerableData(m, props, specified);
            case SWITCH -> new SwitchData(m, props, specified);
            case NOTE_BLOCK -> new NoteBlockData(m, props, specified);
            case BELL -> new BellData(m, props, specified);
            case CHEST -> new ChestData(m, props, specified);
            case NONE -> new StandInBlockData(m, props, specified);
        };
    }

    public static StandInBlockData of(Material m) {
        if (!m.isBlock()) throw new IllegalArgumentException(m + " isn't a block type");
        return create(m, new TreeMap<>(Blocks.defaults(m)), null);
    }

    /** Parses "minecraft:name[k=v,...]", "name" or "name[]"; IllegalArgumentException when it is not a valid block state. */
    public static StandInBlockData parse(String s) {
        if (s == null) throw new IllegalArgumentException("null block data");
        int open = s.indexOf('[');
        String id = open < 0 ? s : s.substring(0, open);
        if (id.startsWith("minecraft:")) id = id.substring("minecraft:".length());
        if (id.isEmpty() || !id.chars().allMatch(c -> (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_')) {
            throw new IllegalArgumentException("Could not parse data: " + s);
        }
        Material m = Material.getMaterial(id.toUpperCase(Locale.ROOT));
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Unknown block type '" + id + "' in " + s);
        return withState(m, open < 0 ? null : s.substring(open), s);
    }

    /** Applies "[k=v,...]" (or nothing, when null) to the defaults of m. */
    static StandInBlockData withState(Material m, @Nullable String state, String whole) {
        StandInBlockData data = of(m);
        data.specified = new TreeSet<>();
        if (state == null) return data;
        if (!state.startsWith("[") || !state.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + whole);
        String inner = state.substring(1, state.length() - 1);
        if (inner.isEmpty()) return data;
        for (String pair : inner.split(",", -1)) {
            int eq = pair.indexOf('=');
            if (eq <= 0) throw new IllegalArgumentException("Could not parse data: " + whole);
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (!data.specified.add(key)) throw new IllegalArgumentException("Duplicate property " + key + " in " + whole);
            data.check(key, value, whole);
            data.props.put(key, value);
        }
        return data;
    }

    private void check(String key, String value, String whole) {
        String def = Blocks.defaults(material).get(key);
        if (def == null) {
            throw new IllegalArgumentException("Block " + key(material) + " has no property '" + key + "' (" + whole + ")");
        }
        // Values are checked only by their shape, unlike Paper, which accepts just the values a
        // property defines. Booleans take true or false. A property whose default is all digits
        // takes up to three digits with no range check, so power=99 passes. Any other property
        // takes a lower-case word that starts with a letter, so facing=up on stairs passes.
        boolean ok;
        if (def.equals("true") || def.equals("false")) ok = value.equals("true") || value.equals("false");
        else if (def.chars().allMatch(Character::isDigit)) ok = !value.isEmpty() && value.length() < 4 && value.chars().allMatch(Character::isDigit);
        else ok = !value.isEmpty() && Character.isLetter(value.charAt(0)) && value.chars().allMatch(c -> (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_');
        if (!ok) throw new IllegalArgumentException("Invalid value '" + value + "' for property " + key + " (" + whole + ")");
    }

    private static String key(Material m) { return "minecraft:" + m.name().toLowerCase(Locale.ROOT); }

    /** A copy that forgets which properties were parsed, as the world stores it. */
    StandInBlockData unparsed() { return create(material, new TreeMap<>(props), null); }

    public @Nullable String get(String property) { return props.get(property); }

    /** Sets a state property; IllegalArgumentException for one this block does not have or a bad value. */
    public void set(String property, String value) {
        check(property, value, property + "=" + value);
        props.put(property, value);
        if (specified != null) specified.add(property);
    }

    public Map<String, String> properties() { return Collections.unmodifiableMap(props); }

    boolean bool(String property) { return "true".equals(props.get(property)); }

    void bool(String property, boolean value) { set(property, Boolean.toString(value)); }

    BlockFace facing() { return BlockFace.valueOf(props.get("facing").toUpperCase(Locale.ROOT)); }

    void facing(BlockFace face) {
        if (!horizontal().contains(face)) throw new IllegalArgumentException("Invalid face " + face + " for " + material);
        set("facing", face.name().toLowerCase(Locale.ROOT));
    }

    static Set<BlockFace> horizontal() {
        return Collections.unmodifiableSet(EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST));
    }

    @Override public Material getMaterial() { return material; }

    @Override public String getAsString() { return getAsString(false); }

    @Override public String getAsString(boolean hideUnspecified) {
        StringBuilder sb = new StringBuilder(key(material));
        boolean first = true;
        for (Map.Entry<String, String> e : props.entrySet()) {
            if (hideUnspecified && specified != null && !specified.contains(e.getKey())) continue;
            sb.append(first ? '[' : ',').append(e.getKey()).append('=').append(e.getValue());
            first = false;
        }
        if (!first) sb.append(']');
        return sb.toString();
    }

    @Override public boolean matches(@Nullable BlockData data) {
        if (!(data instanceof StandInBlockData other)) return false;
        if (other.specified == null) return equals(other);
        if (other.material != material) return false;
        for (String k : other.specified) {
            if (!Objects.equals(props.get(k), other.props.get(k))) return false;
        }
        return true;
    }

    @Override public BlockData merge(BlockData data) {
        StandInBlockData other = (StandInBlockData) data;
        if (other.material != material) throw new IllegalArgumentException("States must be of the same type");
        if (other.specified == null) throw new IllegalArgumentException("Data not created via string parsing");
        StandInBlockData merged = clone();
        for (String k : other.specified) merged.props.put(k, other.props.get(k));
        return merged;
    }

    @Override public StandInBlockData clone() {
        try {
            StandInBlockData copy = (StandInBlockData) super.clone();
            copy.props = new TreeMap<>(props);
            copy.specified = specified == null ? null : new TreeSet<>(specified);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInBlockData d && d.material == material && d.props.equals(props);
    }

    @Override public int hashCode() { return material.hashCode() * 31 + props.hashCode(); }

    /**
     * This prints BlockData{...}, where Paper's block data prints CraftBlockData{...}.
     */
    @Override public String toString() { return "BlockData{" + getAsString() + "}"; }

    // ---- the views InteractListener tests ----

    static final class OpenableData extends StandInBlockData implements Openable {
        OpenableData(Material m, TreeMap<String, String> p, @Nullable TreeSet<String> s) { super(m, p, s); }

        @Override public boolean isOpen() { return bool("open"); }

        @Override public void setOpen(boolean open) { bool("open", open); }
    }

    static final class DoorData extends StandInBlockData implements Openable, Powerable {
        DoorData(Material m, TreeMap<String, String> p, @Nullable TreeSet<String> s) { super(m, p, s); }

        @Override public boolean isOpen() { return bool("open"); }

        @Override public void setOpen(boolean open) { bool("open", open); }

        @Override public boolean isPowered() { return bool("powered"); }

        @Override public void setPowered(boolean powered) { bool("powered", powered); }
    }

    static class PowerableData extends StandInBlockData implements Powerable {
        PowerableData(Material m, TreeMap<String, String> p, @Nullable TreeSet<String> s) { super(m, p, s); }

        @Override public boolean isPowered() { return bool("powered"); }

        @Override public void setPowered(boolean powered) { bool("powered", powered); }
    }

    static final class SwitchData extends PowerableData implements Switch {
        SwitchData(Material m, TreeMap<String, String> p, @Nullable TreeSet<String> s) { super(m, p, s); }

        @Override public BlockFace getFacing() { return facing(); }

        @Override public void setFacing(BlockFace face) { facing(face); }

        @Override public Set<BlockFace> getFaces() { return horizontal(); }
    }

    static final class NoteBlockData extends PowerableData implements NoteBlock {
        NoteBlockData(Material m, TreeMap<String, String> p, @Nullable TreeSet<String> s) { super(m, p, s); }
    }

    static final class BellData extends PowerableData implements Bell {
        BellData(Material m, TreeMap<String, String> p, @Nullable TreeSet<String> s) { super(m, p, s); }

        @Override public BlockFace getFacing() { return facing(); }

        @Override public void setFacing(BlockFace face) { facing(face); }

        @Override public Set<BlockFace> getFaces() { return horizontal(); }
    }

    static final class ChestData extends StandInBlockData implements Chest {
        ChestData(Material m, TreeMap<String, String> p, @Nullable TreeSet<String> s) { super(m, p, s); }

        @Override public Type getType() { return Type.valueOf(get("type").toUpperCase(Locale.ROOT)); }

        @Override public void setType(Type type) { set("type", type.name().toLowerCase(Locale.ROOT)); }

        @Override public BlockFace getFacing() { return facing(); }

        @Override public void setFacing(BlockFace face) { facing(face); }

        @Override public Set<BlockFace> getFaces() { return horizontal(); }
    }
}
