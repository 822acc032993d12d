/*
 * Turns world changes that no player made directly into BlockRecord entries on ctx.queue, each
 * holding the old and new material and state of one cell. Every handler runs at MONITOR priority,
 * reads the current logging settings, checks the world filter, picks an Actor, and then calls
 * enqueue or explode. The CauseTracker is shared with PlayerBlockListener and carries attribution
 * from one event to the next: fire, primed TNT, falling blocks and liquids store an owner that
 * later events look up. Those owners are stored before the config checks, so a chain keeps its
 * player even while logging of that category is turned off.
 */
package me.fennoto.justlogs.listener;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.config.Settings;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Actor;
import me.fennoto.justlogs.model.BlockRecord;
import me.fennoto.justlogs.util.Keys;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.EntityBlockFormEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.StructureGrowEvent;

/**
 * Logs everything in the "environment steals blocks" category:
 * ignition/burn, explosions, growth + leaf decay, falling sand/gravel and every other
 * EntityChangeBlockEvent (endermen, etc.), flowing lava/water, pistons, and block formation/
 * fading/spread. Where we can see who started the chain, it maps to that player.
 */
public final class NatureListener implements Listener {

    /**
     * Source of the live settings and of the output queue; settings are read again on every event,
     * so a config change takes effect on the next event.
     */
    private final Context ctx;
    /**
     * Shared attribution store; handlers here both write to it and read from it, and
     * PlayerBlockListener writes the recent-break entries that onEntityChange reads.
     */
    private final CauseTracker causes;

    public NatureListener(Context ctx, CauseTracker causes) {
        this.ctx = ctx;
        this.causes = causes;
    }

    // ------------------------------------------------------------ ignition / burn

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        // Settings are read before the actor is chosen, but the config check waits until after
        // causes.fire so that attribution is recorded either way.
        Settings.Logging cfg = ctx.settings().logging();
        Block block = event.getBlock();

        // The actor is picked in this order: the igniting player, then the owner of the block the
        // fire spread from, then a player entity, then a source named by the cause. For example,
        // fire lit by a player at A that spreads to B has A as its igniting block, so B is also
        // credited to that player.
        Actor actor;
        if (event.getPlayer() != null) {
            actor = player(event.getPlayer());
        } else {
            Actor inherited = causes.fireOwner(event.getIgnitingBlock()); // fire spreading → keep original attribution
            if (inherited != null) {
                actor = inherited;
            } else if (event.getIgnitingEntity() instanceof Player p) {
                actor = player(p);
            } else {
                actor = switch (event.getCause()) {
                    case LAVA -> Actor.LAVA;
                    case LIGHTNING -> Actor.source("#lightning");
                    default -> Actor.FIRE;
                };
            }
        }
        // Recorded before the logging check so that later burns, spreads and TNT lit by this fire
        // can inherit the actor even when fire logging is off.
        causes.fire(block, actor); // remember the fire block itself

        if (!cfg.fire() || !cfg.worldLogged(block.getWorld().getName())) return;
        enqueue(actor, Action.IGNITE, block, block.getBlockData(), "fire", "");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        Settings.Logging cfg = ctx.settings().logging();
        Block block = event.getBlock();
        if (!cfg.fire() || !cfg.worldLogged(block.getWorld().getName())) return;

        // The burn is credited to whoever owns the fire that caused it, as stored by onIgnite;
        // with no record it falls back to the generic FIRE actor.
        Actor actor = causes.fireOwner(event.getIgnitingBlock());
        if (actor == null) actor = Actor.FIRE;
        enqueue(actor, Action.BURN, block, block.getBlockData(), "air", "");
    }

    // ------------------------------------------------------------ explosions

    /**
     * Primed-TNT chain reactions: when a primed TNT entity spawns, it inherits the actor of its source
     * (a player or another primed TNT), or of a tracked fire at its location.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onSpawn(EntitySpawnEvent event) {
        // Only primed TNT is tracked; every other entity spawn returns at once.
        if (!(event.getEntity() instanceof TNTPrimed tnt)) return;
        Entity source = tnt.getSource();
        // The owner is stored under the new TNT's UUID so that onEntityExplode can find it later.
        // A TNT set off by another TNT copies that TNT's owner, so a long chain still leads back
        // to the first player.
        if (source instanceof Player p) {
            causes.tnt(tnt.getUniqueId(), player(p));
        } else if (source instanceof TNTPrimed chain) {
            Actor parent = causes.tntOwner(chain.getUniqueId());
            if (parent != null) causes.tnt(tnt.getUniqueId(), parent);
        } else {
            // With no source entity, the fire tracked at the TNT's own cell supplies the owner; if
            // there is none, nothing is stored and the explosion later falls back to Actor.TNT.
            Actor fire = causes.fireOwner(tnt.getLocation().getBlock()); // TNT lit by fire
            if (fire != null) causes.tnt(tnt.getUniqueId(), fire);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        Settings.Logging cfg = ctx.settings().logging();
        // An empty block list means nothing changed, so nothing is logged.
        if (!cfg.explosions() || event.blockList().isEmpty()) return;

        Entity entity = event.getEntity();
        Actor actor;
        if (entity instanceof TNTPrimed tnt) {
            Actor owner = causes.tntOwner(tnt.getUniqueId());
            actor = owner != null ? owner : Actor.TNT;
        } else {
            // Explosions from other entities get a source name made from the lowercased entity
            // type, for example a creeper becomes "#creeper".
            actor = Actor.source("#" + entity.getType().name().toLowerCase(Locale.ROOT));
        }
        explode(actor, event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (!ctx.settings().logging().explosions() || event.blockList().isEmpty()) return;
        // Block explosions have no entity to read, so they are always credited to the fixed
        // "#explosion" source.
        explode(Actor.source("#explosion"), event.blockList());
    }

    /**
     * Writes its records directly rather than through enqueue, because explosion records also
     * carry Containers.snapshot(block). Each block is checked against the world filter on its own,
     * and air cells are skipped because there is nothing to record for them.
     */
    private void explode(Actor actor, List<Block> blocks) {
        Settings.Logging cfg = ctx.settings().logging();
        for (Block block : blocks) {
            if (block.getType().isAir()) continue;
            if (!cfg.worldLogged(block.getWorld().getName())) continue;
            BlockData before = block.getBlockData();
            // The timestamp is in whole seconds since the epoch, cast to int, which matches now()
            // in PlayerBlockListener.
            ctx.queue.offer(new BlockRecord((int) (System.currentTimeMillis() / 1000L), actor, Action.EXPLODE,
                    block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                    Keys.material(before.getMaterial()), Keys.state(before), "air", "", Containers.snapshot(block)));
        }
    }

    // ------------------------------------------------------------ growth / decay

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGrow(StructureGrowEvent event) {
        Settings.Logging cfg = ctx.settings().logging();
        if (!cfg.growth() || !cfg.worldLogged(event.getWorld().getName())) return;

        // Growth without a player, such as a sapling growing by itself, is credited to "#nature".
        Actor actor = event.getPlayer() != null ? player(event.getPlayer()) : Actor.source("#nature");
        for (BlockState state : event.getBlocks()) {
            Block block = state.getBlock();
            // before is the live block and after is the planned state from the event, so cells the
            // structure would leave as they are produce no record.
            BlockData before = block.getBlockData();
            BlockData after = state.getBlockData();
            if (before.equals(after)) continue; // unchanged cell
            enqueue(actor, Action.GROW, block, before, Keys.material(after.getMaterial()), Keys.state(after));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDecay(LeavesDecayEvent event) {
        Settings.Logging cfg = ctx.settings().logging();
        Block block = event.getBlock();
        if (!cfg.leafDecay() || !cfg.worldLogged(block.getWorld().getName())) return;
        enqueue(Actor.source("#nature"), Action.DECAY, block, block.getBlockData(), "air", "");
    }

    // ------------------------------------------------------------ world changes by entities / gravity

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityChange(EntityChangeBlockEvent event) {
        Settings.Logging cfg = ctx.settings().logging();
        Block block = event.getBlock();
        if (!cfg.worldLogged(block.getWorld().getName())) return;

        Entity entity = event.getEntity();

        // Falling blocks use their own config flag and their own attribution path; every other
        // entity is handled after this branch under entityChanges.
        if (entity instanceof FallingBlock fb) {
            if (!cfg.fallingBlocks()) return;
            BlockData before = block.getBlockData();
            BlockData after = event.getBlockData();

            Actor actor;
            // Air as the new data means the block is leaving its cell to become a falling entity.
            // Any other value means the entity is landing and turning back into a block.
            if (after.getMaterial().isAir()) {
                // The block starts falling: credit whoever just broke the block below it,
                // and remember it so the falling block keeps that attribution when it lands.
                actor = causes.recentBreakOwner(block.getRelative(BlockFace.DOWN));
                if (actor == null) actor = Actor.source("#fall");
                causes.fall(fb.getUniqueId(), actor);
            } else {
                // On landing, the owner stored when the block started falling is looked up by the
                // same entity UUID; if nothing was stored, "#fall" is used.
                actor = causes.fallOwner(fb.getUniqueId());
                if (actor == null) actor = Actor.source("#fall");
            }
            enqueue(actor, Action.FALL, block, before, Keys.material(after.getMaterial()), Keys.state(after));
            return;
        }

        if (!cfg.entityChanges()) return;
        // Non-player entities are named by their lowercased type, for example an enderman becomes
        // "#enderman".
        Actor actor = entity instanceof Player p
                ? player(p)
                : Actor.source("#" + entity.getType().name().toLowerCase(Locale.ROOT));

        BlockData after = event.getBlockData();
        enqueue(actor, Action.ENTITY_CHANGE, block, block.getBlockData(), Keys.material(after.getMaterial()), Keys.state(after));
    }

    // ------------------------------------------------------------ flowing liquids

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFromTo(BlockFromToEvent event) {
        Block from = event.getBlock();
        // Only flows from liquids are handled; other BlockFromToEvent cases, such as a dragon egg
        // teleporting, return here.
        if (!from.isLiquid()) return;

        // Propagate attribution independent of log config: a bucketed source along a lava/water chain = placer.
        Actor owner = causes.fluidOwner(from);
        Block to = event.getToBlock();
        // The owner moves one cell along with each flow, so every cell reached from a bucketed
        // source carries the bucket user as its owner.
        if (owner != null) causes.fluid(to, owner);

        Settings.Logging cfg = ctx.settings().logging();
        if (!cfg.fluids() || !cfg.worldLogged(to.getWorld().getName())) return;
        // Flows into air and into the same liquid are not logged. Only flows that replace a
        // different non-air block are kept, for example lava washing over a torch records torch →
        // lava.
        if (to.getType().isAir() || to.getType() == from.getType()) return;

        Actor actor = owner != null ? owner : (from.getType() == Material.LAVA ? Actor.LAVA : Actor.WATER);
        // The recorded new state is empty because only the liquid's material is taken from the
        // source block.
        enqueue(actor, Action.FLOW, to, to.getBlockData(), Keys.material(from.getType()), "");
    }

    // ------------------------------------------------------------ pistons

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        Settings.Logging cfg = ctx.settings().logging();
        // Both extend and retract pass the event's direction, so logPistonMove always moves blocks
        // one step toward dir.
        if (!cfg.pistons() || event.getBlocks().isEmpty()) return;
        if (!cfg.worldLogged(event.getBlock().getWorld().getName())) return;
        logPistonMove(event.getBlocks(), event.getDirection());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        Settings.Logging cfg = ctx.settings().logging();
        if (!cfg.pistons() || event.getBlocks().isEmpty()) return;
        if (!cfg.worldLogged(event.getBlock().getWorld().getName())) return;
        logPistonMove(event.getBlocks(), event.getDirection());
    }

    /**
     * For each block a piston moves, log where it arrives and (unless another moved block fills that
     * cell) where it left, as air. {@code dir} is the move direction the event reports.
     */
    private void logPistonMove(List<Block> moved, BlockFace dir) {
        Actor actor = Actor.source("#piston");
        // A set gives fast membership tests when checking whether the cell behind a block is also
        // being moved.
        Set<Block> movedSet = new HashSet<>(moved);
        BlockFace back = dir.getOppositeFace();
        for (Block b : moved) {
            // The destination's before-state is whatever occupies that cell now; the new material
            // and state are taken from the moving block.
            Block dest = b.getRelative(dir);
            enqueue(actor, Action.PISTON, dest, dest.getBlockData(), Keys.material(b.getType()), Keys.state(b.getBlockData()));
            // Example: pushing east blocks at x=10 and x=11. The block at x=11 has the moved block
            // x=10 behind it, so no air record is written for x=11. The block at x=10 has an
            // unmoved cell at x=9 behind it, so x=10 is logged as becoming air.
            if (!movedSet.contains(b.getRelative(back))) {
                enqueue(actor, Action.PISTON, b, b.getBlockData(), "air", ""); // nothing filled the gap
            }
        }
    }

    // ------------------------------------------------------------ formation / fading / spread

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onForm(BlockFormEvent event) {
        Settings.Logging cfg = ctx.settings().logging();
        Block block = event.getBlock();
        if (!cfg.formFade() || !cfg.worldLogged(block.getWorld().getName())) return;

        Actor actor = Actor.source("#nature");
        // Formation caused by an entity gets the player, or the entity type name, instead of
        // "#nature".
        if (event instanceof EntityBlockFormEvent ebf) {
            Entity entity = ebf.getEntity();
            actor = entity instanceof Player p ? player(p)
                    : Actor.source("#" + entity.getType().name().toLowerCase(Locale.ROOT));
        }

        BlockData before = block.getBlockData();
        BlockData after = event.getNewState().getBlockData();
        // The live block is compared with the planned new state so that no-op formations are
        // dropped.
        if (before.equals(after)) return; // no visible change
        enqueue(actor, Action.FORM, block, before, Keys.material(after.getMaterial()), Keys.state(after));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) {
        Settings.Logging cfg = ctx.settings().logging();
        Block block = event.getBlock();
        if (!cfg.formFade() || !cfg.worldLogged(block.getWorld().getName())) return;

        Material type = block.getType();
        // Only non-fire fading is logged here, such as melting ice or snow, coral dying, or
        // farmland drying.
        if (type == Material.FIRE || type == Material.SOUL_FIRE) return; // fire burning out is not logged

        BlockData after = event.getNewState().getBlockData();
        enqueue(Actor.source("#nature"), Action.FADE, block, block.getBlockData(), Keys.material(after.getMaterial()), Keys.state(after));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent event) {
        Settings.Logging cfg = ctx.settings().logging();
        Block block = event.getBlock();
        if (!cfg.formFade() || !cfg.worldLogged(block.getWorld().getName())) return;

        // block is the cell being taken over; its current data is the before-state, and the
        // event's new state is the after-state.
        BlockData after = event.getNewState().getBlockData();
        enqueue(Actor.source("#nature"), Action.SPREAD, block, block.getBlockData(), Keys.material(after.getMaterial()), Keys.state(after));
    }

    // ------------------------------------------------------------ crop / sapling growth, bone meal

    /** Logs block growth (crops, stems, kelp, cactus, sugar cane, bamboo, …). */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockGrow(BlockGrowEvent event) {
        Settings.Logging cfg = ctx.settings().logging();
        Block block = event.getBlock();
        // Uses the cropGrowth flag, which is separate from the growth flag that controls tree
        // growth and bone meal.
        if (!cfg.cropGrowth() || !cfg.worldLogged(block.getWorld().getName())) return;
        BlockData after = event.getNewState().getBlockData();
        enqueue(Actor.source("#nature"), Action.GROW, block, block.getBlockData(), Keys.material(after.getMaterial()), Keys.state(after));
    }

    /** Logs bone-meal application (credited to the player, otherwise to nature). */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFertilize(BlockFertilizeEvent event) {
        Settings.Logging cfg = ctx.settings().logging();
        // Shares the growth flag with onGrow. Each changed cell is logged as GROW and unchanged
        // cells are skipped, in the same way as structure growth.
        if (!cfg.growth() || !cfg.worldLogged(event.getBlock().getWorld().getName())) return;

        Actor actor = event.getPlayer() != null ? player(event.getPlayer()) : Actor.source("#nature");
        for (BlockState state : event.getBlocks()) {
            Block block = state.getBlock();
            BlockData before = block.getBlockData();
            BlockData after = state.getBlockData();
            if (before.equals(after)) continue;
            enqueue(actor, Action.GROW, block, before, Keys.material(after.getMaterial()), Keys.state(after));
        }
    }

    // ------------------------------------------------------------ sponges, nether portals

    /** Logs sponge absorption across all absorbed cells. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpongeAbsorb(SpongeAbsorbEvent event) {
        Settings.Logging cfg = ctx.settings().logging();
        // Sponge drying is controlled by the formFade flag, and each cell the sponge empties is
        // logged as FADE under "#sponge".
        if (!cfg.formFade() || !cfg.worldLogged(event.getBlock().getWorld().getName())) return;
        Actor actor = Actor.source("#sponge");
        for (BlockState state : event.getBlocks()) {
            Block block = state.getBlock();
            BlockData before = block.getBlockData();
            BlockData after = state.getBlockData();
            if (before.equals(after)) continue;
            enqueue(actor, Action.FADE, block, before, Keys.material(after.getMaterial()), Keys.state(after));
        }
    }

    /** Logs each block changed by a portal being created. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortalCreate(PortalCreateEvent event) {
        Settings.Logging cfg = ctx.settings().logging();
        if (!cfg.formFade() || !cfg.worldLogged(event.getWorld().getName())) return;
        // A portal lit by a player is credited to that player; any other entity, or none, falls
        // back to "#portal".
        Actor actor = event.getEntity() instanceof Player p ? player(p) : Actor.source("#portal");
        for (BlockState state : event.getBlocks()) {
            Block block = state.getBlock();
            BlockData before = block.getBlockData();
            BlockData after = state.getBlockData();
            if (before.equals(after)) continue;
            enqueue(actor, Action.FORM, block, before, Keys.material(after.getMaterial()), Keys.state(after));
        }
    }

    // ------------------------------------------------------------ helpers

    private void enqueue(Actor actor, Action action, Block block, BlockData before, String newMaterial, String newState) {
        ctx.queue.offer(new BlockRecord((int) (System.currentTimeMillis() / 1000L), actor, action,
                block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                Keys.material(before.getMaterial()), Keys.state(before), newMaterial, newState));
    }

    /**
     * Both the UUID and the current name are stored, the same way PlayerBlockListener builds its
     * player actors.
     */
    private static Actor player(Player p) {
        return Actor.player(p.getUniqueId(), p.getName());
    }
}
