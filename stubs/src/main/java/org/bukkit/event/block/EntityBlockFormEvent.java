/* Stand-in for Paper's org.bukkit.event.block.EntityBlockFormEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/** Delivered to BlockFormEvent handlers (no handler list of its own). */
public class EntityBlockFormEvent extends BlockFormEvent {
    private final Entity entity;

    public EntityBlockFormEvent(Entity entity, Block block, BlockState newState) {
        super(block, newState);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
