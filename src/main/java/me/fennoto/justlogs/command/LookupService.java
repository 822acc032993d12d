/*
 * Turns a typed query or a block inspection into a permission-checked database lookup and delivers
 * the result only to the sender who asked. Each entry point builds a LogQuery and checks it with
 * prepare or allowed. Then run flushes the writer, and counts and fetches the first page on the
 * database executor, returning an Outcome to a completion callback. That callback reports a
 * failure, prints counts, or stores a ResultCache entry keyed by the sender so page can fetch
 * later pages from saved cursors. Every message leaving the future chain goes through
 * runForSender, and permissions are checked again just before results are shown.
 */
package me.fennoto.justlogs.command;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.config.Messages;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Category;
import me.fennoto.justlogs.query.LogQuery;
import me.fennoto.justlogs.query.Origin;
import me.fennoto.justlogs.query.QueryParser;
import me.fennoto.justlogs.query.QuerySyntaxException;
import me.fennoto.justlogs.query.Radius;
import me.fennoto.justlogs.storage.QueryCompiler;
import me.fennoto.justlogs.util.Keys;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Runs lookups — typed queries and paging — and block inspection. Pending writes
 * are flushed and the query runs on the database executor; results are sent only
 * to the invoking sender, on that sender's scheduler.
 *
 * <p><strong>Permissions.</strong> A typed lookup requires {@code justlogs.lookup},
 * an inspection {@code justlogs.inspect}. The finer permissions refine <em>what</em>
 * a lookup may cover — the set of {@linkplain Category event categories} its query
 * touches ({@code justlogs.lookup.&lt;table&gt;}, and {@code justlogs.lookup.container}
 * for containers), whether it covers the whole {@code global} world, and how wide
 * ({@code maxRadius}).
 */
public final class LookupService {
    /**
     * Shared context: messages, settings, writer, database executor, compiler, result cache,
     * scheduler and logger are all read from it on each call.
     */
    private final Context ctx;

    public LookupService(Context ctx) {
        this.ctx = ctx;
    }

    /** Parse {@code raw} and run it. */
    public void lookup(CommandSender sender, String raw) {
        Messages m = ctx.messages();
        // Captured once and passed to both prepare and run, so the cube check and the executed
        // query use the same position.
        Origin origin = origin(sender);
        LogQuery query;
        try {
            query = prepare(sender, raw, origin);
        } catch (QuerySyntaxException e) {
            // Parse errors and permission refusals both arrive as QuerySyntaxException; its code
            // picks the message key, e.g. code need-scope gives query.error.need-scope.
            sender.sendMessage(m.get("query.error." + e.code(), Messages.text("arg", e.arg())));
            return;
        }
        sender.sendMessage(m.get("lookup.searching"));
        // spot false selects the justlogs.lookup permission and the non-spot empty message; the
        // empty world and zero coordinates are only read by spot output.
        run(sender, query, origin, false, "", 0, 0, 0);
    }

    /** Inspect the logs at a specific block (right-click inspector). */
    public void inspect(Player player, String world, int x, int y, int z) {
        // Radius.cube(0) together with the world and the {x, y, z} position limits the lookup to
        // this single block.
        LogQuery query = new LogQuery(List.of(), false, 0, 0, null, Radius.cube(0),
                Set.of(), List.of(), List.of(), false, world, new int[]{x, y, z}, Set.of());
        // Wand inspection is still a lookup: require justlogs.inspect and the
        // query's per-category permissions, so it can't read what /lookup couldn't.
        if (allowed(player, query, true)) run(player, query, Origin.NONE, true, world, x, y, z);
    }

    /**
     * Inspect a container: its deposit/withdraw history at this one block. Needs
     * {@code justlogs.lookup.container}.
     */
    public void inspectContainer(Player player, String world, int x, int y, int z) {
        // Checked before allowed so a sender lacking it gets the plain no-permission message
        // rather than query.error.no-container.
        if (!player.hasPermission("justlogs.lookup.container")) {
            player.sendMessage(ctx.messages().get("error.no-permission"));
            return;
        }
        // The DEPOSIT and WITHDRAW action set keeps other events at the block out of this history.
        LogQuery query = new LogQuery(List.of(), false, 0, 0, null, Radius.cube(0),
                Set.of(Action.DEPOSIT, Action.WITHDRAW), List.of("container"), List.of(),
                false, world, new int[]{x, y, z}, Set.of());
        // allowed still requires justlogs.inspect and re-runs the category checks on this query.
        if (allowed(player, query, true)) run(player, query, Origin.NONE, true, world, x, y, z);
    }

    /**
     * Inspect a sign: the place/edit/break history at this location. Needs the same
     * {@code justlogs.inspect} as a spot inspection.
     */
    public void inspectSign(Player player, String world, int x, int y, int z) {
        LogQuery query = new LogQuery(List.of(), false, 0, 0, null, Radius.cube(0),
                Set.of(Action.SIGN_PLACE, Action.SIGN_EDIT, Action.SIGN_BREAK),
                List.of("sign"), List.of(), false, world, new int[]{x, y, z}, Set.of());
        if (allowed(player, query, true)) run(player, query, Origin.NONE, true, world, x, y, z);
    }

    /**
     * Inspect an item frame or armor stand ({@code frame} selects which): the
     * put/take history at the given block. Needs the same {@code justlogs.inspect}
     * as a spot inspection.
     */
    public void inspectHolder(Player player, String world, int x, int y, int z, boolean frame) {
        // frame true gives FRAME_PUT and FRAME_TAKE, false gives STAND_PUT and STAND_TAKE; both
        // action keys also fill the list argument below.
        Action put = frame ? Action.FRAME_PUT : Action.STAND_PUT;
        Action take = frame ? Action.FRAME_TAKE : Action.STAND_TAKE;
        LogQuery query = new LogQuery(List.of(), false, 0, 0, null, Radius.cube(0),
                Set.of(put, take), List.of(put.key(), take.key()), List.of(),
                false, world, new int[]{x, y, z}, Set.of());
        if (allowed(player, query, true)) run(player, query, Origin.NONE, true, world, x, y, z);
    }

    /** The {@code page}-th cached page for {@code sender}, if the result is still on hand. */
    public void page(CommandSender sender, int page) {
        Messages m = ctx.messages();
        // Settings hold seconds and the cache works in milliseconds, so e.g. 300 seconds becomes
        // 300000.
        long ttl = ctx.settings().lookup().resultTtlSeconds() * 1000L;
        ResultCache.Entry entry = ctx.results.get(key(sender), ttl);
        // null covers both no stored result for this sender and one older than the TTL.
        if (entry == null) {
            sender.sendMessage(m.get("lookup.page-expired"));
            return;
        }
        // Holding a first page shouldn't become permission to keep paging.
        if (!allowed(sender, entry.query(), entry.spot())) return;
        // When the total reached the count cap, pages() is only a lower bound, so the upper check
        // is skipped and paging ends only when no cursor exists.
        if (page < 1 || (!entry.capped() && page > entry.pages())) {
            sender.sendMessage(m.get("lookup.page-range", Messages.text("pages", String.valueOf(entry.pages()))));
            return;
        }
        // Page 1 restarts from a null cursor; page n needs the cursor saved when page n-1 was
        // shown, so pages are reached in order, e.g. jumping from 1 to 3 gives page-unknown.
        String cursorText = page == 1 ? null : entry.cursors().get(page);
        if (page > 1 && cursorText == null) {
            sender.sendMessage(m.get("lookup.page-unknown", Messages.text("page", String.valueOf(page))));
            return;
        }
        QueryCompiler.Cursor cursor = QueryCompiler.Cursor.decode(cursorText);
        // Flushing first makes rows still queued in the writer visible to this query.
        ctx.writer.flushAll()
                .thenCompose(v -> ctx.db.supply(c -> {
                    try {
                        // The total comes from the cached entry rather than a fresh count.
                        return new Outcome(ctx.compiler.lookup(c, entry.query(), entry.origin(),
                                cursor, entry.pageSize()), entry.total(), null);
                    } catch (QuerySyntaxException e) {
                        return new Outcome(null, 0, e);
                    }
                }))
                .whenComplete((outcome, error) -> {
                    if (error != null || outcome == null || outcome.page() == null) {
                        failed(sender, error, outcome);
                        return;
                    }
                    QueryCompiler.Page result = outcome.page();
                    // Each fetched page extends the chain of known cursors by one, enabling the
                    // next page call.
                    if (result.next() != null) entry.cursors().put(page + 1, result.next().encode());
                    sendPage(sender, entry, result, page);
                });
    }

    /**
     * Parse {@code raw} and apply the default-scope rule: a query with no spatial
     * or actor scope defaults to a {@code default-radius} cube around the origin —
     * players only; for the console an unscoped query is refused outright. A cube
     * lookup with no position and no origin world is refused too.
     */
    private LogQuery prepare(CommandSender sender, String raw, Origin origin) throws QuerySyntaxException {
        // Reads defaultTime, defaultRadius and maxRadius once so the whole preparation uses one
        // set of values.
        Settings lookupSettings = new Settings(ctx);
        // LookupService::tag resolves tag names in the query text to sets of material keys.
        LogQuery q = QueryParser.parse(raw, nowSec(), LookupService::tag, lookupSettings.defaultTime());

        // Any one of radius, users, materials, entities, keyword, world or explicit position
        // counts as scope.
        boolean unscoped = q.radius().kind() == Radius.Kind.NONE && q.users().isEmpty()
                && q.materials().isEmpty() && q.entities().isEmpty() && q.keyword() == null
                && q.world() == null && q.at() == null;
        if (unscoped) {
            if (!(sender instanceof Player)) throw new QuerySyntaxException("need-scope", q.canonical());
            // E.g. with default-radius 10, a player's bare time query becomes a size-10 cube
            // around the origin.
            q = q.withRadius(Radius.cube(lookupSettings.defaultRadius()));
        }
        // Runs after the default radius is applied, so a default wider than maxRadius is refused
        // for senders without justlogs.lookup.global.
        checkPermissions(sender, q, lookupSettings.maxRadius());

        // A cube needs a centre: an explicit position or a player origin with a world; a console
        // cube query without a position ends here.
        if (q.radius().kind() == Radius.Kind.CUBE && q.at() == null && !origin.hasWorld()) {
            throw new QuerySyntaxException("need-position", q.canonical());
        }
        return q;
    }

    /**
     * Check a query against the lookup permissions — the same checks
     * {@link #prepare} applies to a typed lookup, so paging and inspection can
     * re-verify a query after a permission change. The chat, command, session,
     * entity, item and interact categories each need {@code justlogs.lookup.<table>},
     * the container category {@code justlogs.lookup.container}. A global query needs
     * {@code justlogs.lookup.global}, and so does a cube wider than {@code maxRadius}.
     * Throws {@link QuerySyntaxException} on the first violation.
     */
    private static void checkPermissions(CommandSender sender, LogQuery q, int maxRadius) throws QuerySyntaxException {
        // Every category the query touches is checked, so a query spanning several tables needs
        // permission for each.
        for (Category cat : QueryCompiler.categoriesOf(q)) {
            switch (cat) {
                case CHAT, COMMAND -> {
                    String perm = "justlogs.lookup." + cat.table();
                    if (!sender.hasPermission(perm)) throw new QuerySyntaxException("no-category", cat.table());
                }
                case CONTAINER -> {
                    if (!sender.hasPermission("justlogs.lookup.container")) {
                        // Reports the canonical query, unlike no-category, which reports the table
                        // name.
                        throw new QuerySyntaxException("no-container", q.canonical());
                    }
                }
                case SESSION, ENTITY, ITEM, INTERACT -> {
                    String perm = "justlogs.lookup." + cat.table();
                    if (!sender.hasPermission(perm)) throw new QuerySyntaxException("no-category", cat.table());
                }
                // Categories not listed need nothing beyond the base lookup or inspect permission.
                default -> {
                }
            }
        }
        // This one permission lifts both the global restriction and the radius limit.
        boolean global = sender.hasPermission("justlogs.lookup.global");
        if (q.radius().kind() == Radius.Kind.GLOBAL && !global) {
            throw new QuerySyntaxException("no-global", q.canonical());
        }
        // E.g. maxRadius 50: size 50 passes, size 51 is refused without global.
        if (q.radius().kind() == Radius.Kind.CUBE && q.radius().size() > maxRadius && !global) {
            throw new QuerySyntaxException("radius-too-large", String.valueOf(maxRadius));
        }
    }

    /**
     * Messages the sender and returns false on refusal; spot selects justlogs.inspect instead of
     * justlogs.lookup, and maxRadius is read from the current settings.
     */
    private boolean allowed(CommandSender sender, LogQuery query, boolean spot) {
        Messages m = ctx.messages();
        if (!sender.hasPermission(spot ? "justlogs.inspect" : "justlogs.lookup")) {
            sender.sendMessage(m.get("error.no-permission"));
            return false;
        }
        try {
            checkPermissions(sender, query, ctx.settings().lookup().maxRadius());
            return true;
        } catch (QuerySyntaxException e) {
            sender.sendMessage(m.get("query.error." + e.code(), Messages.text("arg", e.arg())));
            return false;
        }
    }

    private record Settings(long defaultTime, int defaultRadius, int maxRadius) {
        /**
         * Secondary constructor that fills all three values from the lookup settings.
         */
        Settings(Context ctx) {
            this(ctx.settings().lookup().defaultTimeSeconds(), ctx.settings().lookup().defaultRadius(),
                    ctx.settings().lookup().maxRadius());
        }
    }

    private void run(CommandSender sender, LogQuery query, Origin origin,
                     boolean spot, String world, int x, int y, int z) {
        int pageSize = ctx.settings().lookup().pageSize();
        int cap = ctx.settings().lookup().countCap();
        // With the COUNT flag only per-category counts are fetched and no rows are read.
        boolean countOnly = query.has(LogQuery.Flag.COUNT);
        // The count and the first page are fetched in one database task, after queued writes are
        // flushed.
        ctx.writer.flushAll()
                .thenCompose(v -> ctx.db.supply(c -> {
                    // Query errors are carried in the outcome so they reach the
                    // sender instead of being lost inside the future chain.
                    try {
                        if (countOnly) {
                            Map<Category, Integer> counts = ctx.compiler.countsByCategory(c, query, origin, cap);
                            // Summed as long to avoid int overflow, then clamped to cap; e.g.
                            // counts 600 and 700 with cap 1000 give 1000, shown as 1000+.
                            int total = (int) Math.min(cap, counts.values().stream()
                                    .mapToLong(Integer::longValue).sum());
                            return new Outcome(new QueryCompiler.Page(List.of(), null), total, counts, null);
                        }
                        // The count is bounded by cap; a zero total skips the row query entirely.
                        int total = ctx.compiler.count(c, query, origin, cap);
                        if (total == 0) return new Outcome(new QueryCompiler.Page(List.of(), null),
                                total, Map.of(), null);
                        return new Outcome(ctx.compiler.lookup(c, query, origin, null, pageSize), total, Map.of(), null);
                    } catch (QuerySyntaxException e) {
                        return new Outcome(null, 0, Map.of(), e);
                    }
                }))
                .whenComplete((outcome, error) -> {
                    // Catches exceptions from the flush or the executor as well as query errors
                    // carried in the outcome with a null page.
                    if (error != null || outcome == null || outcome.page() == null) {
                        failed(sender, error, outcome);
                        return;
                    }
                    Messages m = ctx.messages();
                    QueryCompiler.Page page = outcome.page();

                    if (countOnly) {
                        // Only the counts are shown, so nothing is cached.
                        ArrayList<Component> lines = new ArrayList<>();
                        lines.add(m.get("lookup.count",
                                Messages.text("count", countLabel(outcome.total(), cap)),
                                Messages.text("query", query.canonical())));
                        // A breakdown is added only when more than one category has a count, since
                        // a single one would repeat the total.
                        if (outcome.counts().size() > 1) {
                            outcome.counts().forEach((category, count) -> lines.add(m.get("lookup.count-category",
                                    Messages.text("category", m.raw("category." + category.table())),
                                    Messages.text("count", countLabel(count, cap)))));
                        }
                        sendResult(sender, query, spot, lines.toArray(Component[]::new));
                        return;
                    }

                    if (page.rows().isEmpty()) {
                        sendResult(sender, query, spot, spot
                                ? m.get("lookup.none-spot", Messages.text("x", String.valueOf(x)),
                                        Messages.text("y", String.valueOf(y)), Messages.text("z", String.valueOf(z)))
                                : m.get("lookup.none", Messages.text("query", query.canonical())));
                        return;
                    }

                    // The entry keeps the query, origin and spot so later pages re-run the same
                    // query under the same checks; capped is true when total reached cap, which
                    // lets page go past pages().
                    ResultCache.Entry entry = new ResultCache.Entry(query, origin, outcome.total(),
                            outcome.total() >= cap, pageSize, spot, world, x, y, z, new ConcurrentHashMap<>(), System.currentTimeMillis());
                    // Page 2's cursor is known now; later ones are added as pages are fetched.
                    if (page.next() != null) entry.cursors().put(2, page.next().encode());
                    // Keyed by player UUID, or by ResultCache.CONSOLE for any non-player sender.
                    ctx.results.put(key(sender), entry);
                    sendPage(sender, entry, page, 1);
                });
    }

    /**
     * Three cases in order: a carried QuerySyntaxException is shown as its query error, an
     * IllegalStateException is reported as shutting down, and anything else is logged and shown as
     * a generic error.
     */
    private void failed(CommandSender sender, @Nullable Throwable error, @Nullable Outcome outcome) {
        Messages m = ctx.messages();
        if (outcome != null && outcome.error() != null) {
            send(sender, List.of(m.get("query.error." + outcome.error().code(), Messages.text("arg", outcome.error().arg()))));
            return;
        }
        // Exceptions thrown inside a future chain arrive wrapped in CompletionException, so the
        // cause is unwrapped before the type test.
        Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause() : error;
        if (cause instanceof IllegalStateException) {
            send(sender, List.of(m.get("error.shutting-down")));
            return;
        }
        ctx.log.log(Level.WARNING, "Lookup failed", cause);
        send(sender, List.of(m.get("error.generic")));
    }

    private void send(CommandSender sender, List<Component> lines) {
        // Delivered through the sender's scheduler, since callers run inside the database future's
        // completion.
        runForSender(sender, () -> lines.forEach(sender::sendMessage));
    }

    private static String countLabel(int count, int cap) {
        // E.g. count 1000 with cap 1000 reads 1000+, because counting stopped at the cap.
        return count + (count >= cap ? "+" : "");
    }

    private void sendResult(CommandSender sender, LogQuery query, boolean spot, Component... messages) {
        runForSender(sender, () -> {
            // Checked again at delivery, because permissions may change while the query runs.
            if (!allowed(sender, query, spot)) return;
            for (Component message : messages) sender.sendMessage(message);
        });
    }

    private void sendPage(CommandSender sender, ResultCache.Entry entry, QueryCompiler.Page result, int page) {
        runForSender(sender, () -> {
            if (!allowed(sender, entry.query(), entry.spot())) return;
            // Raw IPs appear only if they are logged at all and the sender has justlogs.lookup.ip.
            boolean showIp = ctx.settings().logging().logRawIp()
                    && sender.hasPermission("justlogs.lookup.ip");
            LookupRenderer.page(ctx.messages(), entry, result.rows(), page,
                    result.next() != null, nowSec(),
                    entry.query().has(LogQuery.Flag.VERBOSE), showIp)
                    .forEach(sender::sendMessage);
        });
    }

    private void runForSender(CommandSender sender, Runnable task) {
        // Players run on their entity's scheduler, every other sender on the global one.
        if (sender instanceof Player p) {
            ctx.scheduler.runForEntity(p, task, null);
        } else {
            ctx.scheduler.runGlobal(task);
        }
    }

    /** The lookup origin for this sender (world + position for a player; none for console). */
    public static Origin origin(CommandSender sender) {
        if (sender instanceof Player p) {
            Location l = p.getLocation();
            // Block coordinates floor the player's position to the block they stand in.
            return new Origin(l.getWorld().getName(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
        }
        return Origin.NONE;
    }

    /** The {@link ResultCache} key for this sender. */
    public static UUID key(CommandSender sender) {
        return sender instanceof Player p ? p.getUniqueId() : ResultCache.CONSOLE;
    }

    private static long nowSec() {
        // Seconds since the epoch, the unit passed to the parser and the renderer.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Resolve {@code name} to the material keys of a {@code minecraft:} block tag,
     * or failing that an item {@link org.bukkit.Tag Tag}, on this server; empty if
     * the name is invalid or no such tag exists.
     */
    public static Optional<Set<String>> tag(String name) {
        NamespacedKey key;
        try {
            // NamespacedKey.minecraft throws IllegalArgumentException for invalid names, which is
            // turned into an empty result.
            key = NamespacedKey.minecraft(name);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        Tag<Material> tag = Bukkit.getTag("blocks", key, Material.class);
        // A block tag wins when both registries have a tag of this name.
        if (tag == null) tag = Bukkit.getTag("items", key, Material.class);
        if (tag == null) return Optional.empty();
        // LinkedHashSet keeps the tag's iteration order and drops duplicate keys.
        Set<String> keys = new LinkedHashSet<>();
        for (Material m : tag.getValues()) keys.add(Keys.material(m));
        return Optional.of(keys);
    }

    /**
     * Carries either a page with its total and counts, or a query error with a null page; the
     * callbacks test for a null page to detect failure.
     */
    private record Outcome(QueryCompiler.@Nullable Page page, int total,
            Map<Category, Integer> counts, @Nullable QuerySyntaxException error) {
        /**
         * Shorthand used by paging, which has no per-category counts.
         */
        Outcome(QueryCompiler.@Nullable Page page, int total, @Nullable QuerySyntaxException error) {
            this(page, total, Map.of(), error);
        }
    }
}
