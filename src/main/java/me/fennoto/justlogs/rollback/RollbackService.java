/*
 * Runs a rollback or restore from a query through several stages. `start` validates the query with
 * `prepare`, flushes buffered writes and loads up to `maxRows` rows of one category on the
 * database executor. It then builds a `Plan`, which `plannedFromQuery` either executes at once or
 * parks in `pending` until `confirm`, `cancel` or `expire` resolves it. `execute` is guarded by
 * the shared `busy` flag: it applies the plan through the scheduler, then records the applied row
 * ids in `RollbackStore` so that `undo` can later rebuild the inverse plan from that record.
 * Replies to the sender always go through `runFor`, so they run on the player's entity thread or
 * the global thread rather than on the database thread.
 */
package me.fennoto.justlogs.rollback;

import io.papermc.paper.math.Position;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.command.LookupService;
import me.fennoto.justlogs.config.Messages;
import me.fennoto.justlogs.config.Settings;
import me.fennoto.justlogs.model.Actor;
import me.fennoto.justlogs.model.BlockEntry;
import me.fennoto.justlogs.model.Category;
import me.fennoto.justlogs.model.ContainerEntry;
import me.fennoto.justlogs.model.SignEntry;
import me.fennoto.justlogs.query.LogQuery;
import me.fennoto.justlogs.query.Origin;
import me.fennoto.justlogs.query.QueryParser;
import me.fennoto.justlogs.query.QuerySyntaxException;
import me.fennoto.justlogs.query.Radius;
import me.fennoto.justlogs.storage.BlockStore;
import me.fennoto.justlogs.storage.ContainerStore;
import me.fennoto.justlogs.storage.QueryCompiler;
import me.fennoto.justlogs.storage.RollbackStore;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Orchestrates block rollback and restore: parse the query, load the rows from the database,
 * group, check limits, then either execute immediately (small) or park the operation for
 * confirmation.
 */
public final class RollbackService {

    /**
     * A parked operation. `expiresAtMillis` is an absolute wall-clock deadline, and `previewed`
     * records whether fake blocks were sent, so `cancel`, `confirm` and `expire` know whether they
     * must revert them.
     */
    private record Pending(Plan plan, boolean restore, LogQuery query, long expiresAtMillis, boolean previewed) {}

    /**
     * Carries the recorded entry and the plan rebuilt from its rows out of the database future
     * into the completion callback.
     */
    private record UndoData(RollbackStore.Entry entry, Plan plan) {}

    /**
     * The apply result together with the elapsed milliseconds, measured inside the database step
     * before the record is written.
     */
    private record Done(ApplyResult result, long ms) {}

    /**
     * `size` is the number of rows the compiler returned; `plan` is null whenever `size` exceeds
     * `maxRows`, so callers must check `size` before touching `plan`.
     */
    private record Loaded(int size, @Nullable Plan plan) {}

    private final BlockStore blockStore = new BlockStore();
    private final ContainerStore containerStore = new ContainerStore();
    private final Context ctx;

    private final RollbackStore store = new RollbackStore();

    /** Operations waiting for confirmation, keyed by sender UUID (one per sender). */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    /**
     * Allows one execution at a time across all senders. Only `execute` sets it (by
     * `compareAndSet`) and only its completion callback clears it; the reads in `start` and `undo`
     * are just early rejections.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    public RollbackService(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Starts a rollback or restore described by {@code raw}. Requires an explicit scope:
     * a time plus users or a radius.
     */
    public void start(CommandSender sender, String raw, boolean restore) {
        Messages m = ctx.messages();
        Origin origin = LookupService.origin(sender);
        LogQuery query;
        try {
            // A syntax, scope or permission problem surfaces as a `QuerySyntaxException` whose
            // code selects the `query.error.<code>` message.
            query = prepare(sender, raw, origin);
        } catch (QuerySyntaxException e) {
            sender.sendMessage(m.get("query.error." + e.code(), Messages.text("arg", e.arg())));
            return;
        }

        // Preview is a per-player highlight layer; a console sender has no client to show it to.
        if (query.has(LogQuery.Flag.PREVIEW) && !(sender instanceof Player)) {
            sender.sendMessage(m.get("rollback.preview-players-only"));
            return;
        }

        // This is only a fast-fail check, because another execution may still start before this
        // one reaches `execute`, which re-checks atomically.
        if (busy.get()) {
            sender.sendMessage(m.get("rollback.busy"));
            return;
        }

        // Preview highlights individual blocks client-side - container/sign rows have no place to highlight.
        Category cat = QueryCompiler.categoryOf(query);
        if (cat != Category.BLOCK && query.has(LogQuery.Flag.PREVIEW)) {
            sender.sendMessage(m.get("rollback.preview-blocks-only"));
            return;
        }

        if (!query.has(LogQuery.Flag.SILENT)) {
            sender.sendMessage(m.get("rollback.planning"));
        }
        // Read once so that the database step and the callback compare against the same cap.
        int maxRows = ctx.settings().rollback().maxRows();

        // Flushing first makes rows still buffered in the writer visible to the query; the load
        // itself then runs on the database executor through `supply`.
        ctx.writer.flushAll()
                .thenCompose(ignored -> ctx.db.supply(conn -> {
                    try {
                        // The category decides both the compiler method and the plan builder;
                        // anything that is neither container nor sign is treated as blocks.
                        if (cat == Category.CONTAINER) {
                            List<ContainerEntry> rows =
                                    ctx.compiler.forContainerChange(conn, query, origin, restore, maxRows);
                            return new Loaded(
                                    rows.size(),
                                    rows.size() > maxRows ? null : ContainerPlan.build(rows, restore));
                        }
                        if (cat == Category.SIGN) {
                            List<SignEntry> rows =
                                    ctx.compiler.forSignChange(conn, query, origin, restore, maxRows);
                            return new Loaded(
                                    rows.size(),
                                    rows.size() > maxRows ? null : SignPlan.build(rows, restore));
                        }
                        List<BlockEntry> rows =
                                ctx.compiler.forChange(conn, query, origin, restore, maxRows);
                        return new Loaded(
                                rows.size(),
                                rows.size() > maxRows
                                        ? null
                                        : RollbackPlan.build(rows, restore, blockStore.nbtFor(conn, rows)));
                    } catch (QuerySyntaxException ex) {
                        // The checked exception cannot leave the lambda, so it is wrapped;
                        // `failed` unwraps this exact shape back into the query error message.
                        throw new IllegalArgumentException(ex);
                    }
                }))
                .whenComplete((loaded, error) -> {
                    if (error != null) {
                        failed(sender, error);
                        return;
                    }
                    // For example, with `maxRows` 50000 and 50001 rows loaded, the sender gets
                    // too-many and the null plan is never dereferenced.
                    if (loaded.size() > maxRows) {
                        send(sender, m.get("rollback.too-many", Messages.text("max", String.valueOf(maxRows))));
                        return;
                    }
                    if (loaded.size() == 0) {
                        send(sender, m.get("rollback.nothing", Messages.text("query", query.canonical())));
                        return;
                    }
                    // At this point the size is between 1 and `maxRows`, so the plan was built and
                    // is non-null.
                    plannedFromQuery(sender, Objects.requireNonNull(loaded.plan()), restore, query);
                });
    }

    /** Verifies scope/perms/radius/position only — the row cap is checked after the rows are loaded. */
    private LogQuery prepare(CommandSender sender, String raw, Origin origin) throws QuerySyntaxException {
        LogQuery q = QueryParser.parse(raw, nowSec(), LookupService::tag, 0L);
        // Scope rule: a time is mandatory, plus at least one user or a radius; a query with a
        // time, no users and radius kind NONE fails with `rollback-scope`.
        if (q.timeText() == null || (q.users().isEmpty() && q.radius().kind() == Radius.Kind.NONE)) {
            throw new QuerySyntaxException("rollback-scope", q.canonical());
        }
        if (QueryCompiler.categoryOf(q) == Category.CONTAINER
                && !sender.hasPermission("justlogs.lookup.container")) {
            throw new QuerySyntaxException("no-container", q.canonical());
        }
        // Without the global permission only CUBE or CHUNK radii are accepted, so a user-only
        // query with no radius needs `justlogs.rollback.global`.
        boolean global = sender.hasPermission("justlogs.rollback.global");
        boolean local = q.radius().kind() == Radius.Kind.CUBE || q.radius().kind() == Radius.Kind.CHUNK;
        if (!local && !global) {
            throw new QuerySyntaxException("no-global", q.canonical());
        }
        // For example, with a lookup `maxRadius` of 100, a cube of size 150 is rejected for a
        // sender without global permission, with argument 100.
        if (q.radius().kind() == Radius.Kind.CUBE
                && q.radius().size() > ctx.settings().lookup().maxRadius()
                && !global) {
            throw new QuerySyntaxException(
                    "radius-too-large", String.valueOf(ctx.settings().lookup().maxRadius()));
        }
        // A cube needs a centre, either an explicit `at` position or the sender's own location; an
        // origin without a world and no `at` fails.
        if (q.radius().kind() == Radius.Kind.CUBE && q.at() == null && !origin.hasWorld()) {
            throw new QuerySyntaxException("need-position", q.canonical());
        }
        return q;
    }

    private void plannedFromQuery(CommandSender sender, Plan plan, boolean restore, LogQuery query) {
        Messages m = ctx.messages();
        Settings.Rollback cfg = ctx.settings().rollback();
        boolean preview = query.has(LogQuery.Flag.PREVIEW);

        // The preview cap is checked before the confirm threshold, so an oversized preview is
        // refused instead of being parked.
        if (preview && plan.blocks() > cfg.previewMaxBlocks()) {
            send(
                    sender,
                    m.get(
                            "rollback.preview-too-large",
                            Messages.text("max", String.valueOf(cfg.previewMaxBlocks()))));
            return;
        }
        // Plans that are not previews and have at most `confirmAbove` blocks run immediately (kind
        // 1 for rollback, 2 for restore); with `confirmAbove` 500, 500 blocks run at once and 501
        // ask for confirmation. A preview always parks, however small it is.
        if (!preview && plan.blocks() <= cfg.confirmAbove()) {
            execute(sender, plan, restore, query.canonical(),
                    restore ? RollbackStore.KIND_RESTORE : RollbackStore.KIND_ROLLBACK, null, query.has(LogQuery.Flag.SILENT));
            return;
        }
        // Parking and the preview both run on the sender's thread through `runFor`; there is one
        // entry per sender key, so a new `put` replaces any earlier pending operation, and the
        // replaced one's preview is taken back as `cancel` does.
        Runnable show = () -> {
            Pending replaced = pending.put(
                    LookupService.key(sender),
                    new Pending(
                            plan,
                            restore,
                            query,
                            System.currentTimeMillis() + cfg.confirmExpireSeconds() * 1000L,
                            preview));
            if (replaced != null) revertPreview(sender, replaced);
            // Only block plans can be shown, and `start` has already refused previews for other
            // categories.
            if (preview && sender instanceof Player player && plan instanceof RollbackPlan blocks) {
                showPreview(player, blocks);
            }
            sender.sendMessage(
                    m.get(
                            preview ? "rollback.preview" : "rollback.confirm",
                            Messages.text("mode", m.raw(restore ? "rollback.word-restore" : "rollback.word-rollback")),
                            Messages.text("blocks", String.valueOf(plan.blocks())),
                            Messages.text("unit", unit(m, plan.category())),
                            Messages.text("chunks", String.valueOf(plan.chunkCount())),
                            Messages.text("query", query.canonical()),
                            Messages.text("seconds", String.valueOf(cfg.confirmExpireSeconds()))));
        };
        runFor(sender, show);
    }

    /** Reverses the sender's last undoable rollback/restore via its recorded set. */
    public void undo(CommandSender sender) {
        Messages m = ctx.messages();
        if (busy.get()) {
            sender.sendMessage(m.get("rollback.busy"));
            return;
        }
        Actor actor = actor(sender);
        ctx.writer
                .flushAll()
                .thenCompose(ignored -> ctx.db.supply(conn -> {
                    int userId = ctx.ids.user(conn, actor, nowSec());
                    RollbackStore.Entry last = store.lastUndoable(conn, userId);
                    if (last == null) return null;
                    boolean restore = !last.restores(); // inverse of the operation being undone
                    // The plan is rebuilt from the rows stored with that entry, using the store
                    // that matches the entry's category, with the inverse mode.
                    Plan plan =
                            switch (last.category()) {
                                case BLOCK -> {
                                    List<BlockEntry> rows = store.rowsOf(conn, last.id());
                                    yield RollbackPlan.build(rows, restore, blockStore.nbtFor(conn, rows));
                                }
                                case CONTAINER -> ContainerPlan.build(containerStore.rowsOf(conn, last.id()), restore);
                                case SIGN -> SignPlan.build(store.signRowsOf(conn, last.id()), restore);
                                default -> throw new IllegalStateException(
                                        "Unexpected rollback category " + last.category());
                            };
                    return new UndoData(last, plan);
                }))
                .whenComplete((found, error) -> {
                    if (error != null) {
                        failed(sender, error);
                        return;
                    }
                    if (found == null) {
                        send(sender, m.get("rollback.undo-none"));
                        return;
                    }
                    RollbackStore.Entry last = found.entry();
                    int kind = last.restores() ? RollbackStore.KIND_UNDO_RESTORE : RollbackStore.KIND_UNDO_ROLLBACK;
                    // An undo reuses the recorded query text, passes the entry id as `undoOf` and
                    // is never silent.
                    execute(sender, found.plan(), !last.restores(), last.query(), kind, last.id(), false);
                });
    }

    public void confirm(CommandSender sender) {
        Messages m = ctx.messages();
        java.util.UUID key = LookupService.key(sender);
        // The entry is read before it is removed so that a refused permission check leaves the
        // operation parked rather than consuming it.
        Pending p = pending.get(key);
        // A restore parked during the grace window must not be runnable by a sender who has
        // since lost restore permission and merely holds rollback - re-check before executing.
        if (p != null
                && !sender.hasPermission(p.restore() ? "justlogs.restore" : "justlogs.rollback")) {
            sender.sendMessage(m.get("error.no-permission"));
            return;
        }
        // `remove(key, p)` succeeds only if the same object is still mapped, so a concurrent
        // `confirm`, `cancel`, `expire` or a replacement cannot run the operation twice; the
        // caller that loses sees none-pending.
        if (p == null || !pending.remove(key, p)) {
            sender.sendMessage(m.get("rollback.none-pending"));
            return;
        }
        // An operation past its deadline that the `expire` sweep has not yet removed is dropped
        // here and its preview reverted.
        if (p.expiresAtMillis() < System.currentTimeMillis()) {
            revertPreview(sender, p);
            sender.sendMessage(m.get("rollback.expired"));
            return;
        }
        execute(
                sender,
                p.plan(),
                p.restore(),
                p.query().canonical(),
                p.restore() ? RollbackStore.KIND_RESTORE : RollbackStore.KIND_ROLLBACK,
                null,
                p.query().has(LogQuery.Flag.SILENT));
    }

    public void cancel(CommandSender sender) {
        // Removal happens unconditionally; a missing entry just reports none-pending.
        Pending p = pending.remove(LookupService.key(sender));
        if (p == null) {
            sender.sendMessage(ctx.messages().get("rollback.none-pending"));
            return;
        }
        revertPreview(sender, p);
        sender.sendMessage(ctx.messages().get("rollback.cancelled"));
    }

    /** Removes pending operations past their confirm grace window, reverting any preview. */
    public void expire() {
        // `remove(key, operation)` makes only the caller that wins the removal revert the preview.
        // A key without an online player (looked up by UUID) gets no revert; otherwise the revert
        // runs on that player's entity thread.
        long now = System.currentTimeMillis();
        pending.forEach((key, operation) -> {
            if (operation.expiresAtMillis() < now && pending.remove(key, operation) && operation.previewed()) {
                Player player = Bukkit.getPlayer(key);
                if (player != null) {
                    ctx.scheduler.runForEntity(player, () -> revertPreview(player, operation), null);
                }
            }
        });
    }

    public int pendingCount() {
        return pending.size();
    }

    public boolean busy() {
        return busy.get();
    }

    // -- internals ----------------------------------------------------------

    private void execute(
            CommandSender sender, Plan plan, boolean restore, String queryText, int kind, @Nullable Long undoOf, boolean silent) {
        Messages m = ctx.messages();
        // Whoever wins this flag owns it until the completion callback below clears it; a loser is
        // told the service is busy and nothing runs.
        if (!busy.compareAndSet(false, true)) {
            send(sender, m.get("rollback.busy"));
            return;
        }
        String unit = unit(m, plan.category());
        if (!silent) {
            send(
                    sender,
                    m.get(
                            "rollback.started",
                            Messages.text("blocks", String.valueOf(plan.blocks())),
                            Messages.text("unit", unit),
                            Messages.text("chunks", String.valueOf(plan.chunkCount()))));
        }
        long started = System.nanoTime();
        Actor actor = actor(sender);
        int source = sender instanceof Player ? RollbackStore.SOURCE_GAME : RollbackStore.SOURCE_CONSOLE;

        // The plan applies its changes through the scheduler with a per-tick time budget; the
        // record is written on the database executor only after the apply finishes.
        plan.apply(ctx.scheduler, ctx.settings().rollback().msPerTick())
                .thenCompose(result -> ctx.db.supply(conn -> {
                    // The elapsed time covers everything from before the apply started until this
                    // point.
                    long ms = (System.nanoTime() - started) / 1_000_000L;
                    // The ids the plan reports as actually applied are preferred; if it reports
                    // null, every row id in the plan is recorded. When the list is empty nothing
                    // is recorded, so there is nothing to undo.
                    List<Long> rowIds = result.appliedRowIds() == null ? plan.rowIds() : result.appliedRowIds();
                    if (!rowIds.isEmpty()) {
                        int userId = ctx.ids.user(conn, actor, nowSec());
                        store.record(
                                conn,
                                userId,
                                source,
                                kind,
                                queryText,
                                result.changed(),
                                result.chunks(),
                                ms,
                                undoOf,
                                plan.category(),
                                rowIds,
                                nowSec());
                    }
                    return new Done(result, ms);
                }))
                .whenComplete((out, error) -> {
                    // The flag is cleared before any error handling so that a failed run never
                    // leaves the service locked.
                    busy.set(false);
                    if (error != null) {
                        failed(sender, error);
                        return;
                    }
                    ApplyResult result = out.result();
                    long ms = out.ms();
                    // The done-skipped variant is chosen whenever at least one change could not be
                    // applied.
                    send(
                            sender,
                            m.get(
                                    result.skipped() > 0 ? "rollback.done-skipped" : "rollback.done",
                                    Messages.text("blocks", String.valueOf(result.changed())),
                                    Messages.text("unit", unit),
                                    Messages.text("chunks", String.valueOf(result.chunks())),
                                    Messages.text("ms", String.valueOf(ms)),
                                    Messages.text("skipped", String.valueOf(result.skipped()))));
                });
    }

    /** The user-visible noun for the summary line, depending on the category. */
    private static String unit(Messages messages, Category category) {
        // The default branch covers BLOCK and any other category.
        return messages.raw(
                switch (category) {
                    case CONTAINER -> "rollback.unit-items";
                    case SIGN -> "rollback.unit-signs";
                    default -> "rollback.unit-blocks";
                });
    }

    /** Shows the rollback's end state to the player as fake {@code MultiBlockChange}s (chunks sent to the player only). */
    private void showPreview(Player player, RollbackPlan plan) {
        // One cache is shared across all chunks and passed into each `blockData` call; changes for
        // which it yields null are left out.
        Map<String, BlockData> cache = new HashMap<>();
        org.bukkit.World world = player.getWorld();
        for (RollbackPlan.ChunkChanges chunk : plan.chunks()) {
            long key = Chunk.getChunkKey(chunk.chunkX(), chunk.chunkZ());
            // Fake blocks are sent only for chunks in the player's current world that the client
            // already has.
            if (!world.getName().equals(chunk.world()) || !player.isChunkSent(key)) continue;
            Map<io.papermc.paper.math.Position, BlockData> changes = new HashMap<>();
            for (RollbackPlan.Change c : chunk.changes()) {
                BlockData data = BlockApplier.blockData(c, cache);
                if (data != null) changes.put(io.papermc.paper.math.Position.block(c.x(), c.y(), c.z()), data);
            }
            // Each chunk is sent as one multi-block change, and chunks left with no resolvable
            // data are skipped.
            if (!changes.isEmpty()) player.sendMultiBlockChange(changes);
        }
    }

    /** Removes the fake blocks by re-sending the real block states (read off the world's region thread). */
    private void revertPreview(CommandSender sender, Pending p) {
        // There is nothing to revert unless a preview was sent to a player for a block plan.
        if (!p.previewed()
                || !(sender instanceof Player player)
                || !(p.plan() instanceof RollbackPlan plan)) {
            return;
        }
        org.bukkit.World world = player.getWorld();
        for (RollbackPlan.ChunkChanges chunk : plan.chunks()) {
            long key = Chunk.getChunkKey(chunk.chunkX(), chunk.chunkZ());
            if (!world.getName().equals(chunk.world()) || !player.isChunkSent(key)) continue;
            // The real states are read on the region thread that owns the chunk, and only
            // afterwards sent on the player's entity thread.
            ctx.scheduler.runAtRegion(world, chunk.chunkX(), chunk.chunkZ(), () -> {
                // An unloaded chunk is skipped rather than read.
                if (!world.isChunkLoaded(chunk.chunkX(), chunk.chunkZ())) return;
                Map<io.papermc.paper.math.Position, BlockData> changes = new HashMap<>();
                for (RollbackPlan.Change c : chunk.changes()) {
                    changes.put(
                            io.papermc.paper.math.Position.block(c.x(), c.y(), c.z()),
                            world.getBlockAt(c.x(), c.y(), c.z()).getBlockData());
                }
                ctx.scheduler.runForEntity(player, () -> {
                    // The player may have changed world or lost the chunk between the two
                    // scheduling hops, so both are checked again before sending.
                    if (player.getWorld().equals(world) && player.isChunkSent(key)) {
                        // Cells that a newer pending preview shows in this chunk keep its fake blocks.
                        if (pending.get(LookupService.key(player)) instanceof Pending next && next != p
                                && next.previewed() && next.plan() instanceof RollbackPlan shown) {
                            shown.chunks().stream()
                                    .filter(ch -> ch.world().equals(chunk.world())
                                            && ch.chunkX() == chunk.chunkX() && ch.chunkZ() == chunk.chunkZ())
                                    .forEach(ch -> ch.changes().forEach(c ->
                                            changes.remove(io.papermc.paper.math.Position.block(c.x(), c.y(), c.z()))));
                        }
                        player.sendMultiBlockChange(changes);
                    }
                }, null);
            });
        }
    }

    private void failed(CommandSender sender, Throwable error) {
        Messages m = ctx.messages();
        // Futures wrap failures in `CompletionException`; the underlying cause is what gets
        // classified.
        Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause()
                : error;
        // This matches the wrapping done in `start`'s database step and restores the original
        // query error message.
        if (cause instanceof IllegalArgumentException wrapped
                && wrapped.getCause() instanceof QuerySyntaxException q) {
            send(sender, m.get("query.error." + q.code(), Messages.text("arg", q.arg())));
            return;
        }
        // An `IllegalStateException` is reported to the sender as the shutting-down message rather
        // than logged.
        if (cause instanceof IllegalStateException) {
            send(sender, m.get("error.shutting-down"));
            return;
        }
        // Any other failure is logged with its cause, and the sender gets the generic failure
        // line.
        ctx.log.log(Level.WARNING, "Rollback failed", cause);
        send(sender, m.get("rollback.failed"));
    }

    private void send(CommandSender sender, Component line) {
        runFor(sender, () -> sender.sendMessage(line));
    }

    /**
     * Players are served on their entity scheduler; every other sender runs on the global
     * scheduler.
     */
    private void runFor(CommandSender sender, Runnable task) {
        if (sender instanceof Player p) {
            ctx.scheduler.runForEntity(p, task, null);
        } else {
            ctx.scheduler.runGlobal(task);
        }
    }

    private static Actor actor(CommandSender sender) {
        return sender instanceof Player p ? Actor.player(p.getUniqueId(), p.getName()) : Actor.CONSOLE;
    }

    private static int nowSec() {
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
