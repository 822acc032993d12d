/*
 * Builds the Brigadier tree for the /justlogs command and holds the handlers its nodes run. Every
 * node carries a permission predicate. Most executors go through one of two guards: ready() for
 * any sender and player() for player-only actions. Both re-read plugin.context() on each call and
 * answer with a not-ready message, returning 0, while it is null. Lookup, rollback, restore and
 * purge pass the raw parameter text straight to services on that Context. Info, help and reload
 * use the plugin directly, so they answer even without a Context. Short aliases redirect to the
 * full literals.
 */
package me.fennoto.justlogs.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.JustLogs;
import me.fennoto.justlogs.config.Messages;
import me.fennoto.justlogs.storage.DbConfig;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MainCommand {

  /**
   * Source of the Context, the messages and the settings reload; nothing from it is cached here,
   * so each command sees whatever the plugin currently holds.
   */
  private final JustLogs plugin;

  public MainCommand(JustLogs plugin) {
    this.plugin = plugin;
  }

  /**
   * Brigadier evaluates this per command source; a node whose predicate fails is neither
   * executable nor offered in completion for that sender.
   */
  private static Predicate<CommandSourceStack> has(String permission) {
    return src -> src.getSender().hasPermission(permission);
  }

  /**
   * The five nodes that get short aliases are built first as finished nodes, because alias() needs
   * a built node to redirect to; every other subcommand is attached inline to the root.
   */
  public LiteralCommandNode<CommandSourceStack> build() {
    // Inspect goes through player(), so a console sender gets the players-only message instead of
    // a toggle.
    LiteralCommandNode<CommandSourceStack> inspect =
        Commands.literal("inspect")
            .requires(has("justlogs.inspect"))
            .executes(c -> player(c, (ctx, p) -> toggleInspect(ctx, p)))
            .build();

    // greedyString takes the rest of the input, spaces included, as one argument, so a query such
    // as "t:1h r:10 a:block" reaches the lookup service unparsed; QuerySuggestions only helps
    // complete its last token.
    LiteralCommandNode<CommandSourceStack> lookup =
        Commands.literal("lookup")
            .requires(has("justlogs.lookup"))
            .then(
                Commands.argument("parameters", StringArgumentType.greedyString())
                    .suggests(QuerySuggestions.provider())
                    .executes(
                        c ->
                            ready(
                                c,
                                (ctx, s) ->
                                    ctx.lookup
                                        .lookup(
                                            s, StringArgumentType.getString(c, "parameters")))))
            .build();

    // integer(1) makes Brigadier reject 0 and negative numbers during parsing, so page() is only
    // ever called with n of 1 or more.
    LiteralCommandNode<CommandSourceStack> page =
        Commands.literal("page")
            .requires(has("justlogs.lookup"))
            .then(
                Commands.argument("n", IntegerArgumentType.integer(1))
                    .executes(
                        c -> ready(c, (ctx, s) -> ctx.lookup.page(s, IntegerArgumentType.getInteger(c, "n")))))
            .build();

    // Rollback and restore share one service entry point and differ only in the third argument:
    // false here, true for restore below.
    LiteralCommandNode<CommandSourceStack> rollback =
        Commands.literal("rollback")
            .requires(has("justlogs.rollback"))
            .then(
                Commands.argument("parameters", StringArgumentType.greedyString())
                    .suggests(QuerySuggestions.provider())
                    .executes(
                        c ->
                            ready(
                                c,
                                (ctx, s) ->
                                    ctx.rollback
                                        .start(
                                            s,
                                            StringArgumentType.getString(c, "parameters"),
                                            false))))
            .build();

    // Same query grammar and suggestions as rollback; the true flag selects the restore direction
    // in ctx.rollback.start.
    LiteralCommandNode<CommandSourceStack> restore =
        Commands.literal("restore")
            .requires(has("justlogs.restore"))
            .then(
                Commands.argument("parameters", StringArgumentType.greedyString())
                    .suggests(QuerySuggestions.provider())
                    .executes(
                        c ->
                            ready(
                                c,
                                (ctx, s) ->
                                    ctx.rollback
                                        .start(
                                            s,
                                            StringArgumentType.getString(c, "parameters"),
                                            true))))
            .build();

    // Confirm and cancel act on a staged rollback or restore, so either permission is enough; a
    // sender with only justlogs.restore can still confirm the restore they started.
    Predicate<CommandSourceStack> changesWorld =
        src ->
            src.getSender().hasPermission("justlogs.rollback")
                || src.getSender().hasPermission("justlogs.restore");

    // The root requires justlogs.use and Brigadier checks it before any child, so every subcommand
    // needs justlogs.use as well as its own permission. Bare /justlogs runs info, and "help
    // params" is a literal under help that switches help() to the parameter list. Each alias
    // repeats its target's permission.
    LiteralArgumentBuilder<CommandSourceStack> root =
        Commands.literal("justlogs")
            .requires(has("justlogs.use"))
            .executes(this::info)
            .then(
                Commands.literal("help")
                    .executes(c -> help(c, false))
                    .then(Commands.literal("params").executes(c -> help(c, true))))
            .then(inspect)
            .then(alias("i", inspect, "justlogs.inspect"))
            .then(lookup)
            .then(alias("l", lookup, "justlogs.lookup"))
            .then(page)
            .then(alias("p", page, "justlogs.lookup"))
            .then(rollback)
            .then(alias("rb", rollback, "justlogs.rollback"))
            .then(restore)
            .then(alias("rs", restore, "justlogs.restore"))
            .then(
                Commands.literal("undo")
                    .requires(has("justlogs.rollback"))
                    .executes(c -> ready(c, (ctx, s) -> ctx.rollback.undo(s))))
            .then(
                Commands.literal("confirm")
                    .requires(changesWorld)
                    .executes(c -> ready(c, (ctx, s) -> ctx.rollback.confirm(s))))
            .then(
                Commands.literal("cancel")
                    .requires(changesWorld)
                    .executes(c -> ready(c, (ctx, s) -> ctx.rollback.cancel(s))))
            .then(
                Commands.literal("near")
                    .requires(has("justlogs.lookup"))
                    .executes(
                        c ->
                            ready(
                                c,
                                (ctx, s) ->
                                    ctx.lookup
                                        .lookup(
                                            s,
                                            "r:"
                                                + ctx.settings().lookup().defaultRadius()
                                                + " t:3d")))
                    .then(
                        Commands.argument("radius", IntegerArgumentType.integer(1))
                            .executes(
                                c ->
                                    ready(
                                        c,
                                        (ctx, s) ->
                                            ctx.lookup
                                                .lookup(
                                                    s,
                                                    "r:"
                                                        + IntegerArgumentType.getInteger(c, "radius")
                                                        + " t:3d")))))
            .then(
                Commands.literal("tp")
                    .requires(has("justlogs.teleport"))
                    .then(
                        Commands.argument("world", StringArgumentType.word())
                            .then(
                                Commands.argument("x", IntegerArgumentType.integer())
                                    .then(
                                        Commands.argument("y", IntegerArgumentType.integer())
                                            .then(
                                                Commands.argument("z", IntegerArgumentType.integer())
                                                    .executes(
                                                        c ->
                                                            player(
                                                                c,
                                                                (ctx, p) ->
                                                                    teleport(
                                                                        ctx,
                                                                        p,
                                                                        StringArgumentType.getString(c, "world"),
                                                                        IntegerArgumentType.getInteger(c, "x"),
                                                                        IntegerArgumentType.getInteger(c, "y"),
                                                                        IntegerArgumentType.getInteger(c, "z")))))))))
            .then(
                Commands.literal("status")
                    .requires(has("justlogs.status"))
                    .executes(c -> ready(c, (ctx, s) -> status(ctx, s))))
            .then(
                Commands.literal("purge")
                    .requires(has("justlogs.purge"))
                    .then(
                        Commands.literal("confirm")
                            .executes(c -> ready(c, (ctx, s) -> ctx.purge.confirm(s))))
                    .then(
                        Commands.argument("parameters", StringArgumentType.greedyString())
                            .executes(
                                c ->
                                    ready(
                                        c,
                                        (ctx, s) ->
                                            ctx.purge
                                                .start(s, StringArgumentType.getString(c, "parameters"))))))
            .then(
                Commands.literal("reload")
                    .requires(has("justlogs.reload"))
                    .executes(this::reload));

    // Near turns its optional radius into a lookup query, e.g. "/justlogs near 8" becomes "r:8
    // t:3d", and falls back to the configured default radius without an argument. Under purge,
    // Brigadier prefers a matching literal over an argument, so "purge confirm" reaches confirm
    // and is never staged as parameters.
    return root.build();
  }

  /**
   * The alias literal needs its own requires because, after a redirect, parsing continues at the
   * target's children and the target literal's own predicate is not checked; "/justlogs rb t:1h"
   * is therefore gated here by justlogs.rollback.
   */
  private static LiteralArgumentBuilder<CommandSourceStack> alias(
      String name, LiteralCommandNode<CommandSourceStack> target, String permission) {
    // A redirect alone runs nothing when no argument follows the alias, so the alias also takes
    // the target's own command (for inspect, which has no arguments).
    return Commands.literal(name).requires(has(permission)).executes(target.getCommand()).redirect(target);
  }

  // ---- handlers ---------------------------------------------------------------------------

  private int info(CommandContext<CommandSourceStack> c) {
    // Reads only plugin metadata and messages, never the Context, so it answers even while the
    // plugin is not ready.
    c.getSource()
        .getSender()
        .sendMessage(
            plugin.messages()
                .get(
                    "command.info",
                    Messages.text("version", plugin.getPluginMeta().getVersion())));
    return 1;
  }

  /**
   * With params set it prints the parameter reference and stops; otherwise it prints one usage
   * line for each subcommand the sender is allowed to run.
   */
  private int help(CommandContext<CommandSourceStack> c, boolean params) {
    CommandSender sender = c.getSource().getSender();
    Messages m = plugin.messages();
    if (params) {
      sender.sendMessage(m.get("help.params-header"));
      m.list("help.params").forEach(sender::sendMessage);
      return 1;
    }
    sender.sendMessage(m.get("help.header"));
    // The list order is the display order of the help lines.
    for (String key :
        List.of(
            "inspect",
            "lookup",
            "near",
            "page",
            "rollback",
            "restore",
            "undo",
            "confirm",
            "purge",
            "status",
            "reload")) {
      // This mirrors the predicates in build(): lookup, near and page fall to the default
      // justlogs.lookup, and confirm is shown only to holders of justlogs.rollback.
      String permission =
          switch (key) {
            case "inspect" -> "justlogs.inspect";
            case "rollback", "undo", "confirm" -> "justlogs.rollback";
            case "restore" -> "justlogs.restore";
            case "purge" -> "justlogs.purge";
            case "status" -> "justlogs.status";
            case "reload" -> "justlogs.reload";
            default -> "justlogs.lookup";
          };
      if (sender.hasPermission(permission)) {
        // The placeholders are filled with the literal text "<parameters>" and "<n>", so the
        // templates show argument slots rather than values.
        sender.sendMessage(
            m.get(
                "help." + key,
                Messages.text("parameters", "<parameters>"),
                Messages.text("n", "<n>")));
      }
    }
    return 1;
  }

  private int reload(CommandContext<CommandSourceStack> c) {
    // Called without ready(), so a reload works even while no Context exists.
    plugin.reloadSettings();
    c.getSource().getSender().sendMessage(plugin.messages().get("command.reloaded"));
    return 1;
  }

  private void toggleInspect(Context ctx, Player player) {
    // The toggle returns the new state: true means the player is now inspecting.
    boolean on = ctx.inspector.toggle(player.getUniqueId());
    player.sendMessage(ctx.messages().get(on ? "inspect.enabled" : "inspect.disabled"));
  }

  /** Sends the confirmation on the player's scheduler once the async teleport has completed. */
  private void teleport(Context ctx, Player player, String worldName, int x, int y, int z) {
    // The world is looked up by its exact name; an unknown name reports tp.failed and no teleport
    // starts.
    World world = Bukkit.getWorld(worldName);
    if (world == null) {
      player.sendMessage(ctx.messages().get("tp.failed", Messages.text("world", worldName)));
      return;
    }
    // Adding 0.5 centres the player on the block in x and z while y stays at the block's base;
    // e.g. 10, 64, -3 becomes 10.5, 64.0, -2.5.
    Location destination = new Location(world, x + 0.5, y, z + 0.5);
    // thenRun ignores the Boolean result of teleportAsync, so tp.done follows any normal
    // completion; an exceptional completion skips the message.
    player.teleportAsync(destination).thenRun(() -> ctx.scheduler.runForEntity(player,
        () -> player.sendMessage(ctx.messages().get(
            "tp.done",
            Messages.text("x", String.valueOf(x)),
            Messages.text("y", String.valueOf(y)),
            Messages.text("z", String.valueOf(z)))), null));
  }

  private void status(Context ctx, CommandSender sender) {
    Messages m = ctx.messages();
    // Taken once so the throughput rate is computed against a single instant.
    long now = System.currentTimeMillis();
    sender.sendMessage(m.get("status.header", Messages.text("version", plugin.getPluginMeta().getVersion())));
    sender.sendMessage(m.get(
        "status.database",
        Messages.text("type", ctx.db.dialect() == DbConfig.Dialect.SQLITE ? "SQLite" : "MariaDB"),
        Messages.text("schema", String.valueOf(ctx.schemaVersion))));
    sender.sendMessage(m.get(
        "status.queue",
        Messages.text("size", String.valueOf(ctx.queue.size())),
        Messages.text("limit", String.valueOf(ctx.queue.softLimit())),
        Messages.text("dropped", String.valueOf(ctx.queue.dropped()))));
    long spooled = ctx.writer.spooledCount();
    // The spool line appears only while there are spooled entries.
    if (spooled > 0) {
      sender.sendMessage(m.get("status.spool", Messages.text("count", String.valueOf(spooled))));
    }
    sender.sendMessage(m.get(
        "status.writer",
        Messages.text("rate", String.format("%.1f", ctx.writer.throughput().perSecond(now))),
        Messages.text("ms", String.valueOf(ctx.writer.lastFlushMillis())),
        Messages.text("written", String.valueOf(ctx.writer.written()))));
    String error = ctx.writer.lastError();
    // The writer error line appears only when the writer has recorded an error.
    if (error != null) {
      sender.sendMessage(m.get("status.writer-error", Messages.text("error", error)));
    }
    sender.sendMessage(m.get(
        "status.rollback",
        Messages.text("state", m.raw(ctx.rollback.busy() ? "status.state-busy" : "status.state-idle")),
        Messages.text("pending", String.valueOf(ctx.rollback.pendingCount()))));
    sender.sendMessage(m.get("status.inspecting", Messages.text("count", String.valueOf(ctx.inspector.count()))));
  }

  // ---- dispatch guards --------------------------------------------------------------------

  private int ready(CommandContext<CommandSourceStack> c, BiConsumer<Context, CommandSender> action) {
    // Returns 0 without running the action when no Context exists; otherwise it returns 1. The
    // Context is read once, so the action receives the same instance that was checked.
    CommandSender sender = c.getSource().getSender();
    Context ctx = plugin.context();
    if (ctx == null) {
      sender.sendMessage(plugin.messages().get("error.not-ready"));
      return 0;
    }
    action.accept(ctx, sender);
    return 1;
  }

  private int player(CommandContext<CommandSourceStack> c, BiConsumer<Context, Player> action) {
    CommandSender sender = c.getSource().getSender();
    Context ctx = plugin.context();
    // The readiness check comes before the sender type check, so a console sender sees not-ready
    // rather than players-only while no Context exists.
    if (ctx == null) {
      // Uses plugin.messages() because ctx is null here; the players-only branch below can use
      // ctx.messages().
      sender.sendMessage(plugin.messages().get("error.not-ready"));
      return 0;
    }
    if (sender instanceof Player p) {
      action.accept(ctx, p);
      return 1;
    }
    sender.sendMessage(ctx.messages().get("error.players-only"));
    return 0;
  }
}
