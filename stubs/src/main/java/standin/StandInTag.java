// Stand-in implementation of Paper's Tag: a fixed set of materials under a key. Written for the stand-in; not
// copied from Paper's source.
package standin;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

final class StandInTag<T extends Keyed> implements Tag<T> {
    private final NamespacedKey key;
    private final Set<T> values;

    StandInTag(NamespacedKey key, Iterable<T> values) {
        this.key = key;
        Set<T> set = new LinkedHashSet<>();
        values.forEach(set::add);
        this.values = Collections.unmodifiableSet(set);
    }

    @Override public NamespacedKey getKey() { return key; }

    @Override public boolean isTagged(T item) { return values.contains(item); }

    @Override public Set<T> getValues() { return values; }

    @Override public String toString() { return "Tag{#" + key + " " + values + "}"; }
}
