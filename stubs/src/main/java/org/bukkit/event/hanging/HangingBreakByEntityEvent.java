/* Stand-in for Paper's org.bukkit.event.hanging.HangingBreakByEntityEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.jspecify.annotations.Nullable;

/** Delivered to HangingBreakEvent handlers (no handler list of its own). */
public class HangingBreakByEntityEvent extends HangingBreakEvent {
    private final @Nullable Entity remover;

    public HangingBreakByEntityEvent(Hanging hanging, @Nullable Entity remover, RemoveCause cause) {
        super(hanging, cause);
        this.remover = remover;
    }

    public @Nullable Entity getRemover() {
        return remover;
    }
}
