/*
 * Records entity kills, player deaths, hanging entities placed and broken, and vehicles destroyed
 * as EntityRecord entries on ctx.queue. Each record carries the entity type key, the custom name
 * as plain text (null without one) and, as detail, the lower-case key of the cause where the
 * event has one, which the lookup shows prettified. A player death names the dead player as the
 * victim. The cause column is left at 0. Every handler runs at MONITOR, skips cancelled events and
 * checks its logging setting and the world filter.
 */
package me.fennoto.justlogs.listener;

import java.util.Locale;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Actor;
import me.fennoto.justlogs.model.EntityRecord;
import me.fennoto.justlogs.util.Keys;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.jspecify.annotations.Nullable;

/** Kill, death, hanging and vehicle logging. */
public final class EntityListener implements Listener {

    /** The width of the name column; longer custom names are cut to it. */
    private static final int MAX_NAME = 96;

    private final Context ctx;

    public EntityListener(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * A living entity other than a player died. A player's death is also an EntityDeathEvent and
     * is left to onPlayerDeath.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player || !ctx.settings().logging().entityKills()) {
            return;
        }
        EntityDamageEvent.@Nullable DamageCause cause = causeOf(entity);
        record(killer(entity, cause), Action.KILL, entity, null, key(cause));
    }

    /** The dead player is the victim; the actor is the killing player or the cause. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!ctx.settings().logging().playerDeaths()) {
            return;
        }
        Player player = event.getEntity();
        EntityDamageEvent.@Nullable DamageCause cause = causeOf(player);
        record(killer(player, cause), Action.PLAYER_DEATH, player,
                Actor.player(player.getUniqueId(), player.getName()), key(cause));
    }

    /** Item frames and paintings; leash knots are not logged. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent event) {
        Hanging hanging = event.getEntity();
        if (!logged(hanging) || !ctx.settings().logging().hanging()) {
            return;
        }
        // Without a player (a plugin placing it) the placement is credited to nature.
        Player player = event.getPlayer();
        Actor actor = player != null
                ? Actor.player(player.getUniqueId(), player.getName())
                : Actor.source("#nature");
        record(actor, Action.HANGING_PLACE, hanging, null, null);
    }

    /**
     * Item frames and paintings; the detail is the removal cause. A break by an entity is credited
     * to the player who did it, to the entity type when another entity did, and to the cause
     * otherwise.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent event) {
        Hanging hanging = event.getEntity();
        if (!logged(hanging) || !ctx.settings().logging().hanging()) {
            return;
        }
        String cause = event.getCause().name().toLowerCase(Locale.ROOT);
        Entity remover = event instanceof HangingBreakByEntityEvent byEntity
                ? byEntity.getRemover() : null;
        Actor actor = remover != null ? actorOf(remover) : Actor.source("#" + cause);
        record(actor, Action.HANGING_BREAK, hanging, null, cause);
    }

    /**
     * Only boats and minecarts are destroyed through this event. With no attacker the vehicle
     * broke on its own (lava, a cactus, a hard landing) and is credited to nature.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        if (!ctx.settings().logging().vehicles()) {
            return;
        }
        Entity attacker = event.getAttacker();
        Actor actor = attacker != null ? actorOf(attacker) : Actor.source("#nature");
        record(actor, Action.VEHICLE_BREAK, event.getVehicle(), null, null);
    }

    private static boolean logged(Hanging hanging) {
        // ItemFrame covers glow item frames too.
        return hanging instanceof ItemFrame || hanging instanceof Painting;
    }

    private static EntityDamageEvent.@Nullable DamageCause causeOf(LivingEntity entity) {
        EntityDamageEvent last = entity.getLastDamageCause();
        return last == null ? null : last.getCause();
    }

    /**
     * The player credited with the kill, else the damage cause as a source such as
     * {@code #fall} or {@code #entity_attack}, else {@code #unknown} when no damage was recorded.
     */
    private static Actor killer(LivingEntity entity, EntityDamageEvent.@Nullable DamageCause cause) {
        Player killer = entity.getKiller();
        if (killer != null) {
            return Actor.player(killer.getUniqueId(), killer.getName());
        }
        return Actor.source("#" + key(cause));
    }

    /** A player, or a source named after the entity type, for example {@code #creeper}. */
    private static Actor actorOf(Entity entity) {
        return entity instanceof Player p
                ? Actor.player(p.getUniqueId(), p.getName())
                : Actor.source("#" + Keys.entity(entity.getType()));
    }

    /** The cause's lower-case key, or {@code unknown} when no damage was recorded. */
    private static String key(EntityDamageEvent.@Nullable DamageCause cause) {
        return cause == null ? "unknown" : cause.name().toLowerCase(Locale.ROOT);
    }

    private void record(Actor actor, Action action, Entity entity, @Nullable Actor victim,
                        @Nullable String detail) {
        Location loc = entity.getLocation();
        String world = loc.getWorld().getName();
        if (!ctx.settings().logging().worldLogged(world)) {
            return;
        }
        // Time is whole epoch seconds cast to int.
        ctx.queue.offer(new EntityRecord(
                (int) (System.currentTimeMillis() / 1000L),
                actor,
                action,
                world,
                loc.getBlockX(),
                loc.getBlockY(),
                loc.getBlockZ(),
                Keys.entity(entity.getType()),
                victim,
                0,
                victim != null ? null : name(entity),
                detail));
    }

    /**
     * The custom name as plain text, or null. A victim's row leaves it out, so the lookup shows
     * the victim's name instead.
     */
    private static @Nullable String name(Entity entity) {
        Component custom = entity.customName();
        if (custom == null) {
            return null;
        }
        String name = PlainTextComponentSerializer.plainText().serialize(custom);
        if (name.isEmpty()) {
            return null;
        }
        return name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name;
    }
}
