/*
 * Turns block placement, breaking, indirect destruction and bucket use into BlockRecord entries
 * offered to the shared ctx.queue, each carrying the actor, world, coordinates and the material
 * and state before and after. Every handler runs at MONITOR with ignoreCancelled, so only events
 * that went through are logged, and each checks its logging setting and the world filter before
 * building a record. The CauseTracker is the shared state: player breaks and destroys register
 * themselves with recentBreak, and water or lava bucket empties register with fluid. onDestroy
 * reads those breaks back to credit nearby destruction to whoever caused it. Break records also
 * carry a BlockSnapshots capture; place and bucket records go through offer and carry none.
 */
package me.fennoto.justlogs.listener;

import com.destroystokyo.paper.event.block.BlockDestroyEvent;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.config.Settings;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Actor;
import me.fennoto.justlogs.model.BlockRecord;
import me.fennoto.justlogs.rollback.BlockSnapshots;
import me.fennoto.justlogs.util.Keys;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;

/** Block placement, breaking, destruction, and bucket transfers. */
public final class PlayerBlockListener implements Listener {

  /**
   * The six face neighbours, searched in this order by onDestroy; the first one with a recent
   * break owner wins, so a break below beats one above.
   */
  private static final BlockFace[] ADJACENT = {BlockFace.DOWN, BlockFace.UP, BlockFace.NORTH,
      BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

  private final Context ctx;
  /**
   * Written here by recentBreak and fluid and read back in onDestroy through recentBreakOwner.
   */
  private final CauseTracker causes;

  public PlayerBlockListener(Context ctx, CauseTracker causes) {
    this.ctx = ctx;
    this.causes = causes;
  }

  /** Places are logged as a replaced-to-new pair on each affected cell. */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onPlace(BlockPlaceEvent event) {
    // Settings are fetched on each event rather than held in a field.
    Settings.Logging cfg = ctx.settings().logging();
    if (!cfg.blockPlace()) {
      return;
    }
    Block block = event.getBlock();
    String world = block.getWorld().getName();
    if (!cfg.worldLogged(world)) {
      return;
    }
    Actor actor = actor(event.getPlayer());
    // A BlockMultiPlaceEvent is also a BlockPlaceEvent, so it must be tested first or only the
    // main cell would be logged.
    if (event instanceof BlockMultiPlaceEvent multi) {
      // a multi-block structure: every replaced cell is a record, so inspecting any part finds it
      for (BlockState replaced : multi.getReplacedBlockStates()) {
        // Before comes from the captured replaced state and after from the live block at the same
        // spot, so each cell records its own old and new data.
        offer(actor, Action.PLACE, world, replaced.getX(), replaced.getY(), replaced.getZ(),
            replaced.getBlockData(), replaced.getBlock().getBlockData());
      }
      return;
    }
    // A single place takes its old data from the replaced state and its new data from the block
    // itself.
    offer(actor, Action.PLACE, world, block.getX(), block.getY(), block.getZ(),
        event.getBlockReplacedState().getBlockData(), block.getBlockData());
  }

  /** A player's own break. */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBreak(BlockBreakEvent event) {
    Settings.Logging cfg = ctx.settings().logging();
    Block block = event.getBlock();
    Actor actor = actor(event.getPlayer());
    // always tracked, even when break logging is off, so neighbouring destroys can be credited
    causes.recentBreak(block, actor);
    if (!cfg.blockBreak()) {
      return;
    }
    String world = block.getWorld().getName();
    if (!cfg.worldLogged(world)) {
      return;
    }
    // The new side of a player break is always fixed as "air" with an empty state, and the
    // snapshot capture is given the signs setting.
    BlockData data = block.getBlockData();
    enqueue(new BlockRecord(now(), actor, Action.BREAK, world, block.getX(), block.getY(),
        block.getZ(), Keys.material(data.getMaterial()), Keys.state(data), "air", "",
        BlockSnapshots.capture(block, cfg.signs())));
  }

  /**
   * Breaks nobody triggered directly. They are credited to the actor of a recent break on an
   * adjacent block, or to {@code #nature} when there is none.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onDestroy(BlockDestroyEvent event) {
    Settings.Logging cfg = ctx.settings().logging();
    if (!cfg.blockBreak()) {
      return;
    }
    Block block = event.getBlock();
    String world = block.getWorld().getName();
    if (!cfg.worldLogged(world)) {
      return;
    }

    // Example: a player breaks A and B next to A is then destroyed; A's owner is found among B's
    // neighbours and B is logged under that player.
    Actor actor = null;
    for (BlockFace face : ADJACENT) {
      actor = causes.recentBreakOwner(block.getRelative(face));
      if (actor != null) {
        break;
      }
    }
    if (actor == null) {
      // No neighbour has a recorded break owner, so the destroy is credited to a fixed source
      // actor.
      actor = Actor.source("#nature");
    }
    // Registering this block too lets chains carry one actor: when C beside B is destroyed next,
    // it finds B and gets A's breaker.
    causes.recentBreak(block, actor);
    BlockData before = block.getBlockData();
    // Unlike onBreak, the after data comes from the event, so a destroy that leaves a block other
    // than air records that block.
    BlockData after = event.getNewState();
    enqueue(new BlockRecord(now(), actor, Action.BREAK, world, block.getX(), block.getY(),
        block.getZ(), Keys.material(before.getMaterial()), Keys.state(before),
        Keys.material(after.getMaterial()), Keys.state(after),
        BlockSnapshots.capture(block, cfg.signs())));
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBucketEmpty(PlayerBucketEmptyEvent event) {
    Settings.Logging cfg = ctx.settings().logging();
    Block block = event.getBlock();
    Actor actor = actor(event.getPlayer());
    Material bucket = event.getBucket();
    // Only water and lava buckets register a fluid cause, and this happens before the bucket
    // setting check so flow credit works even when bucket logging is off.
    if (bucket == Material.WATER_BUCKET || bucket == Material.LAVA_BUCKET) {
      causes.fluid(block, actor);
    }
    if (!cfg.buckets()) {
      return;
    }
    String world = block.getWorld().getName();
    if (!cfg.worldLogged(world)) {
      return;
    }
    // the placed liquid is named from the bucket
    String liquid = bucket == Material.LAVA_BUCKET ? "lava"
        : bucket == Material.POWDER_SNOW_BUCKET ? "powder_snow" : "water";
    // Liquids get level=0, the state of a source block; powder snow has no state string.
    String state = liquid.equals("powder_snow") ? "" : "level=0";
    // The old data is whatever the block holds when this handler runs, and this record takes no
    // snapshot argument.
    BlockData old = block.getBlockData();
    enqueue(new BlockRecord(now(), actor, Action.BUCKET_EMPTY, world, block.getX(), block.getY(),
        block.getZ(), Keys.material(old.getMaterial()), Keys.state(old), liquid, state));
  }

  /** A bucket scoop is recorded as the filled block turning into air. */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBucketFill(PlayerBucketFillEvent event) {
    Settings.Logging cfg = ctx.settings().logging();
    if (!cfg.buckets()) {
      return;
    }
    Block block = event.getBlock();
    String world = block.getWorld().getName();
    if (!cfg.worldLogged(world)) {
      return;
    }
    // Passing null as after makes offer write "air" with an empty state.
    offer(actor(event.getPlayer()), Action.BUCKET_FILL, world, block.getX(), block.getY(),
        block.getZ(), block.getBlockData(), null);
  }

  /**
   * Builds a record with no snapshot; a null after stands for air with an empty state, while
   * before must be non-null.
   */
  private void offer(Actor actor, Action action, String world, int x, int y, int z,
      BlockData before, BlockData after) {
    String newMaterial = after == null ? "air" : Keys.material(after.getMaterial());
    String newState = after == null ? "" : Keys.state(after);
    enqueue(new BlockRecord(now(), actor, action, world, x, y, z,
        Keys.material(before.getMaterial()), Keys.state(before), newMaterial, newState));
  }

  private void enqueue(BlockRecord record) {
    ctx.queue.offer(record);
  }

  private static Actor actor(Player player) {
    return Actor.player(player.getUniqueId(), player.getName());
  }

  /**
   * Seconds since the epoch, truncated and cast to int; for example 5999 ms gives 5.
   */
  private static int now() {
    return (int) (System.currentTimeMillis() / 1000L);
  }
}
