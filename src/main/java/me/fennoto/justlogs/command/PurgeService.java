/*
 * Stages and runs deletions of old log rows. start() parses "t:", "a:", "w:" and "#optimize"
 * tokens into a Pending entry keyed by sender. confirm() removes that entry and hands it to run(),
 * which flushes the writer and then, inside ctx.db.supply, purges through Purger and writes an
 * audit row before reporting back on the global scheduler. runRetention() purges by the configured
 * age alone. Both paths take the same busy flag with compareAndSet, so only one purge is in flight
 * at a time.
 */
package me.fennoto.justlogs.command;

import java.sql.PreparedStatement;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.config.Messages;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Actor;
import me.fennoto.justlogs.model.Category;
import me.fennoto.justlogs.query.ActionGroups;
import me.fennoto.justlogs.storage.Migrations;
import me.fennoto.justlogs.storage.Purger;
import me.fennoto.justlogs.util.Durations;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Purging is a two-step flow: {@code /jl purge ...} stages the operation for the sender and
 * {@code /jl purge confirm} executes it. A staged request expires after {@code CONFIRM_TTL_MS}.
 */
public final class PurgeService {

  /**
   * A staged purge stays confirmable for 60 seconds after start().
   */
  private static final long CONFIRM_TTL_MS = 60_000L;
  /**
   * Non-player senders have no UUID, so all of them share this one fixed key and therefore one
   * pending slot.
   */
  private static final UUID CONSOLE_KEY = new UUID(0, 0);

  private final Context ctx;

  /**
   * cutoffSec is an absolute epoch-second bound fixed at staging time, so waiting before
   * confirming does not shift it; summary is both echoed to the sender and stored in the audit
   * row.
   */
  private record Pending(
      int cutoffSec,
      Set<Category> categories,
      @Nullable String world,
      boolean optimize,
      String summary,
      long expiresAtMillis) {}

  /**
   * One entry per sender key; a second start() replaces the earlier staged purge.
   */
  private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
  private final AtomicBoolean busy = new AtomicBoolean();

  public PurgeService(Context ctx) {
    this.ctx = ctx;
  }

  /**
   * Parses the {@code /jl purge} parameter string and stages the purge; {@link #confirm} is
   * required to run it.
   */
  public void start(CommandSender sender, String raw) {
    Messages m = ctx.messages();
    // -1 marks that no t: was given; the check after the loop rejects that case.
    long ageSec = -1;
    String timeText = null;
    Set<Category> categories = EnumSet.noneOf(Category.class);
    String world = null;
    boolean optimize = false;

    // Input is stripped and split on whitespace; an empty token appears only for blank input,
    // where the split yields a single empty string.
    for (String token : raw.strip().split("\\s+")) {
      if (token.isEmpty()) {
        continue;
      }
      if (token.equalsIgnoreCase("#optimize")) {
        optimize = true;
        continue;
      }
      int colon = token.indexOf(':');
      // Rejects tokens with no colon and tokens that start with one, e.g. ":5d".
      if (colon <= 0) {
        sender.sendMessage(m.get("query.error.unknown-param", Messages.text("arg", token)));
        return;
      }
      // Only the key is lowercased; the value keeps its case, so "W:World_nether" stores
      // "World_nether".
      String key = token.substring(0, colon).toLowerCase(Locale.ROOT);
      String val = token.substring(colon + 1);
      if (val.isEmpty()) {
        sender.sendMessage(m.get("query.error.missing-value", Messages.text("arg", key + ":")));
        return;
      }
      switch (key) {
        case "t" -> {
          OptionalLong parsed = Durations.parseSeconds(val);
          if (parsed.isEmpty()) {
            sender.sendMessage(m.get("query.error.bad-time", Messages.text("arg", val)));
            return;
          }
          // A later t: token overrides an earlier one.
          ageSec = parsed.getAsLong();
          timeText = val.toLowerCase(Locale.ROOT);
        }
        case "a" -> {
          // Each comma-separated part may be an action or a group name; only the categories of the
          // resolved actions are kept, so two actions in one category add a single entry.
          for (String part : val.split(",")) {
            Optional<Set<Action>> resolved = ActionGroups.resolve(part);
            if (resolved.isEmpty()) {
              sender.sendMessage(m.get("query.error.unknown-action", Messages.text("arg", part)));
              return;
            }
            for (Action a : resolved.get()) {
              categories.add(a.category());
            }
          }
        }
        // A later w: token overrides an earlier one.
        case "w" -> world = val;
        default -> {
          sender.sendMessage(m.get("query.error.unknown-param", Messages.text("arg", token)));
          return;
        }
      }
    }

    // A time is mandatory, and one that parses to 0 seconds is rejected as well.
    if (ageSec <= 0 || timeText == null) {
      sender.sendMessage(m.get("purge.need-time"));
      return;
    }

    // Worked example: at 1,000,000 epoch seconds with an age of 604,800 seconds the cutoff is
    // 395,200.
    int cutoff = (int) (System.currentTimeMillis() / 1000 - ageSec);
    // The summary reports how many categories were chosen, not their names, e.g. "t:30d a:2cat
    // w:world #optimize".
    String summary = "t:" + timeText
        + (categories.isEmpty() ? "" : " a:" + categories.size() + "cat")
        + (world == null ? "" : " w:" + world)
        + (optimize ? " #optimize" : "");
    pending.put(key(sender),
        new Pending(cutoff, Set.copyOf(categories), world, optimize, summary,
            System.currentTimeMillis() + CONFIRM_TTL_MS));
    sender.sendMessage(m.get("purge.confirm", Messages.text("summary", summary)));
  }

  /** Executes the sender's staged purge if it has not expired yet. */
  public void confirm(CommandSender sender) {
    Messages m = ctx.messages();
    // The entry is removed before the expiry check, so an expired request is discarded and a
    // second confirm also reports nothing pending.
    Pending p = pending.remove(key(sender));
    if (p == null || p.expiresAtMillis() < System.currentTimeMillis()) {
      sender.sendMessage(m.get("purge.nothing-pending"));
      return;
    }
    run(sender, p);
  }

  private void run(CommandSender sender, Pending p) {
    Messages m = ctx.messages();
    // If another purge holds the flag, the request already taken by confirm() is dropped and the
    // sender must stage it again.
    if (!busy.compareAndSet(false, true)) {
      sender.sendMessage(m.get("purge.busy"));
      return;
    }
    sender.sendMessage(m.get("purge.running"));

    Actor actor =
        sender instanceof Player pl
            ? Actor.player(pl.getUniqueId(), pl.getName())
            : Actor.CONSOLE;

    // Flushing first writes rows still queued in the writer before the delete runs.
    ctx.writer.flushAll()
        .thenCompose(v -> ctx.db.supply(c -> {
          Purger.Result res = Purger.purge(
              c, ctx.ids, ctx.db.dialect(),
              p.cutoffSec(), p.categories(), p.world(), p.optimize());
          int uid = ctx.ids.user(c, actor, (int) (System.currentTimeMillis() / 1000));
          // The audit row records source 0 and action 'purge', with detail such as "t:30d -> 1200
          // rows".
          try (PreparedStatement ps = c.prepareStatement(
              "INSERT INTO " + Migrations.table("audit")
                  + " (time, user_id, source, action, detail) VALUES (?, ?, 0, "
                  + "'purge', ?)")) {
            ps.setInt(1, (int) (System.currentTimeMillis() / 1000));
            ps.setInt(2, uid);
            ps.setString(3, p.summary() + " -> " + res.deleted() + " rows");
            ps.executeUpdate();
          }
          return res;
        }))
        .whenComplete((res, err) -> {
          // The flag is cleared before reporting on both the success and the failure path.
          busy.set(false);
          if (err != null) {
            ctx.log.log(Level.WARNING, "Purge failed", err);
            // Replies go through runGlobal because this callback runs on whatever thread completed
            // the database future.
            ctx.scheduler.runGlobal(() -> sender.sendMessage(ctx.messages().get("error.database")));
            return;
          }
          ctx.scheduler.runGlobal(() -> sender.sendMessage(ctx.messages().get(
              "purge.done",
              Messages.text("count", String.valueOf(res.deleted())),
              Messages.text("ms", String.valueOf(res.durationMs())))));
        });
  }

  /**
   * Runs the configured automatic retention purge. A no-op when the retention is 0 or less or
   * another purge is running; shares the busy flag with manual purges so both never overlap.
   */
  public void runRetention() {
    int days = ctx.settings().purge().retentionDays();
    if (days <= 0 || !busy.compareAndSet(false, true)) {
      return;
    }
    // days is widened to long before multiplying; e.g. 30 days subtracts 2,592,000 seconds.
    int cutoff = (int) (System.currentTimeMillis() / 1000 - (long) days * 86400);
    // Unlike a manual purge, this skips the writer flush and the audit row, and it only logs when
    // rows were deleted.
    ctx.db
        .supply(c -> Purger.purge(c, ctx.ids, ctx.db.dialect(), cutoff, Set.of(), null, false))
        .whenComplete((res, err) -> {
          busy.set(false);
          if (err != null) {
            ctx.log.log(Level.WARNING, "Automatic retention purge failed", err);
          } else if (res != null && res.deleted() > 0) {
            ctx.log.info("Retention purge removed " + res.deleted()
                + " rows older than " + days + " days in " + res.durationMs() + " ms");
          }
        });
  }

  private static UUID key(CommandSender sender) {
    return sender instanceof Player p ? p.getUniqueId() : CONSOLE_KEY;
  }
}
