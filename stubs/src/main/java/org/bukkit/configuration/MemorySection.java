/*
 * Stand-in for Bukkit's MemorySection, written from the plugin's calls; not copied or recalled
 * from Paper's source. A section keeps its keys in insertion order; each key holds a value (a
 * nested MemorySection for a subsection) and its block and inline comments.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class MemorySection implements ConfigurationSection {
    /** One key of a section: its value and comments. */
    private static final class Entry {
        Object value;
        List<String> comments = List.of();
        List<String> inlineComments = List.of();

        Entry(Object value) {
            this.value = value;
        }
    }

    private final Map<String, Entry> map = new LinkedHashMap<>();
    private final @Nullable MemorySection parent;
    private final String name;
    private final String path;

    /** A root section. */
    protected MemorySection() {
        this.parent = null;
        this.name = "";
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    // ---- paths ---------------------------------------------------------------------------------

    /** The entry at a path below this section, or null. */
    private @Nullable Entry entry(String path) {
        MemorySection section = this;
        int dot;
        // The separator is always '.' in this stub, while Bukkit takes it from the root's
        // options().pathSeparator(), which only defaults to '.'.
        while ((dot = path.indexOf('.')) >= 0) {
            Entry e = section.map.get(path.substring(0, dot));
            if (e == null || !(e.value instanceof MemorySection sub)) {
                return null;
            }
            section = sub;
            path = path.substring(dot + 1);
        }
        return section.map.get(path);
    }

    /** The section that holds the last key of path, creating the sections on the way if asked. */
    private @Nullable MemorySection owner(String path, boolean create) {
        MemorySection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            Entry e = section.map.get(key);
            if (e != null && e.value instanceof MemorySection sub) {
                section = sub;
            } else if (create) {
                section = (MemorySection) section.createSection(key);
            } else {
                return null;
            }
            path = path.substring(dot + 1);
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    protected @Nullable Object getDefault(String path) {
        Configuration root = getRoot();
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults == null) {
            return null;
        }
        return defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    // ---- structure -----------------------------------------------------------------------------

    @Override
    public Set<String> getKeys(boolean deep) {
        // Unlike Bukkit, which first adds the default section's keys when the root's
        // options().copyDefaults() is on, getKeys and getValues here list only what this section
        // stores.
        Set<String> keys = new LinkedHashSet<>();
        collect("", deep, (k, v) -> keys.add(k));
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        collect("", deep, values::put);
        return values;
    }

    private void collect(String prefix, boolean deep, java.util.function.BiConsumer<String, Object> out) {
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            out.accept(prefix + e.getKey(), e.getValue().value);
            if (deep && e.getValue().value instanceof MemorySection sub) {
                sub.collect(prefix + e.getKey() + ".", true, out);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        // Bukkit returns false when getRoot() is null and counts defaults when copyDefaults is on,
        // while this stub only checks the stored value.
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public @Nullable Configuration getRoot() {
        MemorySection top = this;
        while (top.parent != null) {
            top = top.parent;
        }
        return top instanceof Configuration c ? c : null;
    }

    @Override
    public @Nullable ConfigurationSection getParent() {
        return parent;
    }

    // ---- values --------------------------------------------------------------------------------

    @Override
    public @Nullable Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public @Nullable Object get(String path, @Nullable Object def) {
        if (path.isEmpty()) {
            return this;
        }
        Entry e = entry(path);
        return e == null ? def : e.value;
    }

    /** Null deletes the key; a Map or another section's content becomes a subsection. */
    @Override
    public void set(String path, @Nullable Object value) {
        MemorySection section = owner(path, value != null);
        if (section == null) {
            return;
        }
        String key = lastKey(path);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof MemorySection m && m.parent == section && m.name.equals(key)) {
            section.put(key, m);
        } else if (value instanceof ConfigurationSection other) {
            section.createSection(key, other.getValues(false));
        } else if (value instanceof Map<?, ?> m) {
            section.createSection(key, m);
        } else {
            section.put(key, value);
        }
    }

    /** Stores a value and keeps the key's comments. */
    private void put(String key, Object value) {
        Entry e = map.get(key);
        if (e == null) {
            map.put(key, new Entry(value));
        } else {
            e.value = value;
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = owner(path, true);
        String key = lastKey(path);
        MemorySection child = new MemorySection(section, key);
        section.put(key, child);
        return child;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            section.set(String.valueOf(e.getKey()), e.getValue());
        }
        return section;
    }

    @Override
    public @Nullable String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public @Nullable String getString(String path, @Nullable String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public @Nullable List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> l ? l : null);
    }

    @Override
    public @Nullable List<?> getList(String path, @Nullable List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** The list's strings, numbers, booleans and characters as text; empty when there is no list. */
    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> out = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                // Bukkit accepts only primitive wrappers here (Integer, Long, Double, Float,
                // Short, Byte, Boolean, Character). Testing Number also turns a BigInteger or
                // BigDecimal entry into text, where Bukkit would drop it.
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    /** A section only in the defaults is created here, empty, as Bukkit does. */
    @Override
    public @Nullable ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection s ? s : null;
        }
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    // ---- comments ------------------------------------------------------------------------------

    @Override
    public List<String> getComments(String path) {
        Entry e = entry(path);
        return e == null ? List.of() : e.comments;
    }

    @Override
    public List<String> getInlineComments(String path) {
        Entry e = entry(path);
        return e == null ? List.of() : e.inlineComments;
    }

    @Override
    public void setComments(String path, @Nullable List<String> comments) {
        Entry e = entry(path);
        if (e != null) {
            e.comments = frozen(comments);
        }
    }

    @Override
    public void setInlineComments(String path, @Nullable List<String> comments) {
        Entry e = entry(path);
        if (e != null) {
            e.inlineComments = frozen(comments);
        }
    }

    /** An unmodifiable copy that may hold null (a blank line). */
    private static List<String> frozen(@Nullable List<String> comments) {
        return comments == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(comments));
    }

    @Override
    public String toString() {
        Configuration root = getRoot();
        return getClass().getSimpleName() + "[path='" + path + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
