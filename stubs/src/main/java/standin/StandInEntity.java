/*
 * Stand-in, not Paper: the common part of every entity of the stand-in server (id, type, place,
 * life, name, last damage). Written from the plugin's calls; not copied or recalled from Paper's source.
 * An entity is in the world while it is registered in standin.Entities (players: standin.Players).
 */
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageEvent;
import org.jspecify.annotations.Nullable;

public class StandInEntity implements Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final UUID id;
    private final int entityId = NEXT_ID.getAndIncrement();
    private final EntityType type;
    private volatile Location location;
    volatile boolean removed;
    private volatile @Nullable Component customName;
    private volatile @Nullable EntityDamageEvent lastDamage;

    protected StandInEntity(EntityType type, UUID id, Location location) {
        this.type = type;
        this.id = id;
        this.location = location.clone();
    }

    @Override public UUID getUniqueId() { return id; }

    @Override public int getEntityId() { return entityId; }

    @Override public EntityType getType() { return type; }

    /** The custom name if set, else the type in words ("Armor Stand"). */
    @Override public String getName() {
        Component custom = customName;
        if (custom != null) return PlainTextComponentSerializer.plainText().serialize(custom);
        StringBuilder sb = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    @Override public Location getLocation() { return location.clone(); }

    @Override public World getWorld() { return location.getWorld(); }

    @Override public boolean teleport(Location to) {
        if (removed) return false;
        location = to.clone();
        return true;
    }

    @Override public CompletableFuture<Boolean> teleportAsync(Location to) {
        return CompletableFuture.completedFuture(teleport(to));
    }

    @Override public boolean isValid() { return !removed; }

    @Override public boolean isDead() { return removed; }

    @Override public void remove() {
        removed = true;
        Entities.forget(this);
    }

    @Override public EntityScheduler getScheduler() { return new StandInEntityScheduler(this); }

    @Override public @Nullable Component customName() { return customName; }

    @Override public void customName(@Nullable Component name) { customName = name; }

    @Override public @Nullable EntityDamageEvent getLastDamageCause() { return lastDamage; }

    @Override public void setLastDamageCause(@Nullable EntityDamageEvent event) { lastDamage = event; }

    // ---- as a CommandSender: entities other than players see no messages and are no operators

    @Override public void sendMessage(Component message) {
    }

    @Override public boolean hasPermission(String node) { return Permissions.defaultFor(node, isOp()); }

    @Override public boolean isOp() { return false; }

    @Override public void setOp(boolean op) {
    }

    /** "creeper 3 at world 10 64 -2", used by the console's output. */
    @Override public String toString() {
        Location l = location;
        return type.name().toLowerCase(Locale.ROOT) + " " + entityId + " at " + l.getWorld().getName() + " "
                + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }
}
