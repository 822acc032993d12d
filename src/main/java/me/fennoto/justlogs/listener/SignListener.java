/*
 * Records sign text changes as SignRecord entries on ctx.queue: an edit of one side, and the text
 * of both sides when a sign block is placed or broken. Text is flattened to plain strings with
 * lines joined by newlines, and a sign with only empty lines counts as "". All handlers run at
 * MONITOR and skip cancelled events, and enabled gates every record on the signs setting and the
 * world filter. The side is stored as 1 for the back and 0 for the front.
 */
package me.fennoto.justlogs.listener;

import java.util.List;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.config.Settings;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Actor;
import me.fennoto.justlogs.model.SignRecord;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;

/**
 * Sign tracking. {@link SignChangeEvent} is one edit; {@link BlockPlaceEvent} and
 * {@link BlockBreakEvent} cover the sign's own lifetime.
 */
public final class SignListener implements Listener {

  private final Context ctx;

  public SignListener(Context ctx) {
    this.ctx = ctx;
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onSignChange(SignChangeEvent event) {
    Block block = event.getBlock();
    if (!enabled(block)) {
      return;
    }
    Side side = event.getSide();
    String oldText = "";
    // The block's current sign state supplies the old text of the edited side; when the state is
    // not a Sign the old text stays "".
    if (block.getState(false) instanceof Sign sign) {
      oldText = join(sign.getSide(side).lines());
    }
    String newText = join(event.lines());
    // An edit that leaves the text as it was, such as closing the editor without typing, produces
    // no record.
    if (oldText.equals(newText)) {
      return;
    }
    record(block, event.getPlayer(), Action.SIGN_EDIT, side, oldText, newText);
  }

  /** The sign's placement, only when the player could actually build there. */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onPlace(BlockPlaceEvent event) {
    if (event.canBuild()) {
      recordLifecycle(event.getBlockPlaced(), event.getPlayer(), Action.SIGN_PLACE);
    }
  }

  /** The sign's removal. */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBreak(BlockBreakEvent event) {
    recordLifecycle(event.getBlock(), event.getPlayer(), Action.SIGN_BREAK);
  }

  /** Records one row per side of the sign occupying the block, if there is one. */
  private void recordLifecycle(Block block, Player player, Action action) {
    // Non-sign blocks return before settings are read, so these handlers ignore every other place
    // and break.
    if (!Tag.ALL_SIGNS.isTagged(block.getType()) || !enabled(block)) {
      return;
    }
    if (!(block.getState(false) instanceof Sign sign)) {
      return;
    }
    // a break keeps the text as the old text, a place as the new text
    for (Side side : Side.values()) {
      String text = join(sign.getSide(side).lines());
      record(block, player, action, side,
          action == Action.SIGN_BREAK ? text : "",
          action == Action.SIGN_PLACE ? text : "");
    }
  }

  private boolean enabled(Block block) {
    Settings.Logging logging = ctx.settings().logging();
    return logging.signs() && logging.worldLogged(block.getWorld().getName());
  }

  private void record(Block block, Player player, Action action, Side side, String oldText,
      String newText) {
    // Time is epoch seconds as an int, the same truncation PlayerBlockListener uses.
    ctx.queue.offer(new SignRecord((int) (System.currentTimeMillis() / 1000L),
        Actor.player(player.getUniqueId(), player.getName()), action, block.getWorld().getName(),
        block.getX(), block.getY(), block.getZ(), side == Side.BACK ? 1 : 0, oldText, newText));
  }

  private static String join(List<Component> lines) {
    StringBuilder sb = new StringBuilder();
    // Lines are separated by newlines with no trailing one, so lines "a" and "b" become "a\nb".
    for (int i = 0; i < lines.size(); i++) {
      if (i > 0) {
        sb.append('\n');
      }
      sb.append(PlainTextComponentSerializer.plainText().serialize(lines.get(i)));
    }
    // a sign whose lines are all empty counts as empty text
    String s = sb.toString();
    // Example: four empty lines join to "\n\n\n", which is reduced to ""; an empty list already
    // gives "".
    return s.chars().allMatch(c -> c == '\n') ? "" : s;
  }
}
