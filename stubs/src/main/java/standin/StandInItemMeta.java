// Stand-in implementation of Paper's ItemMeta: a display name and lore, nothing else.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.inventory.meta.ItemMeta;
import org.jspecify.annotations.Nullable;

/**
 * Holds only a display name and lore, unlike Paper's item meta, which also carries enchantments,
 * item flags, attributes and other components.
 */
public final class StandInItemMeta implements ItemMeta {
    private @Nullable Component displayName;
    private @Nullable List<Component> lore;

    public boolean isEmpty() { return displayName == null && lore == null; }

    @Override public boolean hasDisplayName() { return displayName != null; }

    @Override public @Nullable Component displayName() { return displayName; }

    @Override public void displayName(@Nullable Component displayName) { this.displayName = displayName; }

    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override public @Nullable List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override public void lore(@Nullable List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore);
    }

    @Override public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.lore = lore;
        return copy;
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore); }

    @Override public String toString() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        return "meta{" + (displayName == null ? "" : "name=" + plain.serialize(displayName))
                + (lore == null ? "" : " lore=" + lore.stream().map(plain::serialize).toList()) + "}";
    }
}
