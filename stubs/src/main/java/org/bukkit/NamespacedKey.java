// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit;

import net.kyori.adventure.key.Key;
import org.jspecify.annotations.Nullable;

public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || namespace.isEmpty() || !namespace.chars().allMatch(NamespacedKey::nsChar)) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || key.isEmpty() || !key.chars().allMatch(c -> nsChar(c) || c == '/')) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
        if (toString().length() > 32767) throw new IllegalArgumentException("NamespacedKey must be less than 32768 chars");
    }

    private static boolean nsChar(int c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-';
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    public static @Nullable NamespacedKey fromString(String string) {
        // A null or empty string gives null in this stub, unlike Bukkit, which throws
        // IllegalArgumentException for that input.
        if (string == null || string.isEmpty()) return null;
        int colon = string.indexOf(':');
        String ns = colon < 0 ? MINECRAFT : (colon == 0 ? MINECRAFT : string.substring(0, colon));
        String k = colon < 0 ? string : string.substring(colon + 1);
        try {
            return new NamespacedKey(ns, k);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    @Override public String namespace() { return namespace; }

    @Override public String value() { return key; }

    @Override public String asString() { return namespace + ":" + key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }

    @Override public String toString() { return asString(); }
}
