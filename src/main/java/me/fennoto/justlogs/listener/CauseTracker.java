/*
 * Remembers for a limited time who started a chain of world changes, so PlayerBlockListener and
 * NatureListener can credit the follow-on events to the same actor. Five kinds of cause are kept,
 * each in its own window: recent breaks, fluid cells, fire blocks (all keyed by world UID and
 * block position), primed TNT and falling blocks (keyed by entity UUID). Storing a cause again
 * replaces the older one and restarts its window. A lookup past the window returns null and drops
 * the entry; expire, run every 30 seconds on an async timer, sweeps the rest.
 */
package me.fennoto.justlogs.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.fennoto.justlogs.model.Actor;

import org.bukkit.block.Block;
import org.jspecify.annotations.Nullable;

/**
 * Short-lived attribution shared by the block listeners. The windows:
 * <ul>
 *   <li><b>break</b>, 5 seconds: blocks destroyed next to a break and gravity blocks above it
 *       react within a few ticks;</li>
 *   <li><b>fire</b>, 2 minutes: a fire block lives, burns and spreads for tens of seconds, and
 *       every spread stores a fresh entry for the new fire;</li>
 *   <li><b>fluid</b>, 5 minutes: lava spreads one cell per 30 ticks in the overworld and starts
 *       flowing again whenever a neighbour changes, and each cell a flow reaches stores a fresh
 *       entry;</li>
 *   <li><b>tnt</b>, 1 minute: a fuse lasts 4 seconds, and every TNT of a chain gets its own
 *       entry when it spawns;</li>
 *   <li><b>fall</b>, 1 minute: a falling block that has not landed after 30 seconds drops as an
 *       item instead.</li>
 * </ul>
 * Every map is concurrent, because listeners write from region threads while expire runs on an
 * async thread.
 */
public final class CauseTracker {
    private static final long BREAK_NANOS = TimeUnit.SECONDS.toNanos(5);
    private static final long FIRE_NANOS = TimeUnit.MINUTES.toNanos(2);
    private static final long FLUID_NANOS = TimeUnit.MINUTES.toNanos(5);
    private static final long TNT_NANOS = TimeUnit.MINUTES.toNanos(1);
    private static final long FALL_NANOS = TimeUnit.MINUTES.toNanos(1);

    /**
     * A block position; the world is kept by UID, so an entry holds no reference to the world or
     * the Block object.
     */
    private record Pos(UUID world, int x, int y, int z) {
        static Pos of(Block block) {
            return new Pos(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        }
    }

    /** The actor and the System.nanoTime at which it was stored. */
    private record Cause(Actor actor, long since) {}

    /** One kind of cause: its entries and how long each stays valid. */
    private static final class Window<K> {
        private final long nanos;
        private final Map<K, Cause> causes = new ConcurrentHashMap<>();

        Window(long nanos) {
            this.nanos = nanos;
        }

        void put(K key, Actor actor) {
            causes.put(key, new Cause(actor, System.nanoTime()));
        }

        @Nullable Actor get(K key) {
            Cause cause = causes.get(key);
            if (cause == null) return null;
            // Example: a break stored at 0 s is found at 4.9 s and gone at 5 s; the stale entry
            // is removed only if no newer cause has replaced it meanwhile.
            if (System.nanoTime() - cause.since() >= nanos) {
                causes.remove(key, cause);
                return null;
            }
            return cause.actor();
        }

        void expire(long now) {
            // The values view of a ConcurrentHashMap removes an entry only while it still holds
            // the value tested, so a cause stored during the sweep survives it.
            causes.values().removeIf(cause -> now - cause.since() >= nanos);
        }
    }

    private final Window<Pos> breaks = new Window<>(BREAK_NANOS);
    private final Window<Pos> fluids = new Window<>(FLUID_NANOS);
    private final Window<Pos> fires = new Window<>(FIRE_NANOS);
    private final Window<UUID> tnts = new Window<>(TNT_NANOS);
    private final Window<UUID> falls = new Window<>(FALL_NANOS);

    /** The actor who just broke or destroyed this block. */
    public void recentBreak(Block block, Actor actor) {
        breaks.put(Pos.of(block), actor);
    }

    public @Nullable Actor recentBreakOwner(Block block) {
        return breaks.get(Pos.of(block));
    }

    /** The player whose bucket placed the liquid at this cell, or whose liquid flowed into it. */
    public void fluid(Block block, Actor actor) {
        fluids.put(Pos.of(block), actor);
    }

    public @Nullable Actor fluidOwner(Block block) {
        return fluids.get(Pos.of(block));
    }

    /** Who lit the fire at this block. */
    public void fire(Block block, Actor actor) {
        fires.put(Pos.of(block), actor);
    }

    /** Null for a null block, since ignite and burn events do not always name the fire. */
    public @Nullable Actor fireOwner(@Nullable Block block) {
        return block == null ? null : fires.get(Pos.of(block));
    }

    /** The owner of the primed TNT with this entity UUID. */
    public void tnt(UUID entity, Actor actor) {
        tnts.put(entity, actor);
    }

    public @Nullable Actor tntOwner(UUID entity) {
        return tnts.get(entity);
    }

    /** The owner of the falling block with this entity UUID, kept until it lands. */
    public void fall(UUID entity, Actor actor) {
        falls.put(entity, actor);
    }

    public @Nullable Actor fallOwner(UUID entity) {
        return falls.get(entity);
    }

    /** Drops every entry older than its window; safe to run on any thread. */
    public void expire() {
        long now = System.nanoTime();
        breaks.expire(now);
        fluids.expire(now);
        fires.expire(now);
        tnts.expire(now);
        falls.expire(now);
    }
}
