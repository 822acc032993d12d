/* Stand-in for Paper's org.bukkit.event.entity.PlayerDeathEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.entity;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/** Delivered to EntityDeathEvent handlers too (no handler list of its own). */
public class PlayerDeathEvent extends EntityDeathEvent {
    private @Nullable Component deathMessage;
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp,
            @Nullable Component deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public Player getPlayer() {
        return getEntity();
    }

    public @Nullable Component deathMessage() {
        return deathMessage;
    }

    public void deathMessage(@Nullable Component message) {
        deathMessage = message;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public void setKeepInventory(boolean keep) {
        keepInventory = keep;
    }
}
