/* Stand-in for Paper's org.bukkit.entity.Entity, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.jspecify.annotations.Nullable;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    int getEntityId();

    EntityType getType();

    String getName();

    /** A copy: changing it does not move the entity. */
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location);

    boolean isValid();

    boolean isDead();

    void remove();

    EntityScheduler getScheduler();

    @Nullable Component customName();

    void customName(@Nullable Component name);

    @Nullable EntityDamageEvent getLastDamageCause();

    void setLastDamageCause(@Nullable EntityDamageEvent event);

    /** Operator status (on Bukkit every CommandSender has it). */
    boolean isOp();

    void setOp(boolean value);
}
