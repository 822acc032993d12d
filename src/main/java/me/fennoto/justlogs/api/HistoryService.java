/*
 * Runs other plugins' history reads and writes against one plugin Context. Reads validate the page
 * size and cursor, then run the query through the context's compiler on the database. Writes drop
 * no-op changes and changes in unlogged worlds, then offer records to the shared write queue.
 * Every read first waits for the writer to flush, so a lookup made right after a log call includes
 * that record. Read errors come back as failed futures rather than being thrown.
 */
package me.fennoto.justlogs.api;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.command.LookupService;
import me.fennoto.justlogs.listener.Containers;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Actor;
import me.fennoto.justlogs.model.BlockRecord;
import me.fennoto.justlogs.model.ContainerRecord;
import me.fennoto.justlogs.model.LogEntry;
import me.fennoto.justlogs.model.SessionEntry;
import me.fennoto.justlogs.query.LogQuery;
import me.fennoto.justlogs.query.Origin;
import me.fennoto.justlogs.query.QueryParser;
import me.fennoto.justlogs.query.QuerySyntaxException;
import me.fennoto.justlogs.query.Radius;
import me.fennoto.justlogs.storage.QueryCompiler;
import me.fennoto.justlogs.storage.SqlFunction;
import me.fennoto.justlogs.util.Items;
import me.fennoto.justlogs.util.Keys;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

public final class HistoryService implements JustLogsAPI {

    /**
     * isEnabled compares this context by identity with the plugin's current one, so a service kept
     * after the context is replaced reports itself disabled and refuses reads and writes.
     */
    private final Context ctx;

    public HistoryService(final Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public int apiVersion() {
        return 1;
    }

    @Override
    public boolean isEnabled() {
        return this.ctx.plugin.context() == this.ctx && this.ctx.plugin.isEnabled();
    }

    @Override
    public LogQuery parse(final String query) throws QuerySyntaxException {
        return QueryParser.parse(query, System.currentTimeMillis() / 1000L, LookupService::tag, 0L);
    }

    @Override
    public LogQuery.Builder query() {
        return new LogQuery.Builder();
    }

    @Override
    public CompletableFuture<Page> lookup(final LogQuery query, final @Nullable String cursor, final int limit) {
        // An out-of-range page size fails the future instead of throwing, so callers see every
        // error through the same path.
        if (limit < 1 || limit > 500) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "Page size must be between 1 and 500"));
        }
        final QueryCompiler.Cursor after = QueryCompiler.Cursor.decode(cursor);
        // A cursor is rejected only when one was supplied and failed to decode; a null cursor
        // reads from the first page.
        if (cursor != null && after == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid page cursor"));
        }
        return read(c -> {
            try {
                final QueryCompiler.Page result = this.ctx.compiler.lookup(c, query, Origin.NONE, after, limit);
                // A null next cursor means there are no further rows; otherwise it is encoded so
                // the caller can pass it back as it is.
                return new Page(
                        result.rows().stream().map(HistoryService::hideNetworkAddress).toList(),
                        result.next() == null ? null : result.next().encode());
            } catch (QuerySyntaxException e) {
                // Wrapping the syntax error completes the future exceptionally, with the original
                // exception as the cause.
                throw new CompletionException(e);
            }
        });
    }

    @Override
    public CompletableFuture<List<LogEntry>> blockHistory(final Location location, final int limit) {
        if (!location.isWorldLoaded()) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Location has no loaded world"));
        }
        try {
            // A cube radius of 0 at the block coordinates limits the query to one block; a
            // location at x=10.7, z=-3.5 queries block 10, -4, because the block getters floor.
            final LogQuery query = query()
                    .world(location.getWorld().getName())
                    .radius(Radius.cube(0))
                    .at(location.getBlockX(), location.getBlockY(), location.getBlockZ())
                    .build();
            // Only the first page is returned and its cursor is dropped; limit checking is left to
            // lookup, so an out-of-range limit fails the same way.
            return lookup(query, null, limit).thenApply(Page::rows);
        } catch (QuerySyntaxException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public CompletableFuture<Long> count(final LogQuery query) {
        return read(c -> {
            try {
                // The configured count cap from the lookup settings is passed to the compiler, and
                // the int result is widened to long for the API.
                return (long) this.ctx.compiler.count(
                        c, query, Origin.NONE, this.ctx.settings().lookup().countCap());
            } catch (QuerySyntaxException e) {
                throw new CompletionException(e);
            }
        });
    }

    @Override
    public void logBlockChange(final String source, final Location location, final BlockData before, final BlockData after) {
        // Calls made while disabled, in an unloaded world, or with unchanged data are dropped
        // silently rather than rejected.
        if (!isEnabled() || !location.isWorldLoaded() || before.equals(after)) {
            return;
        }
        final String world = location.getWorld().getName();
        if (!this.ctx.settings().logging().worldLogged(world)) {
            return;
        }
        // Any non-air result counts as PLACE, so replacing stone with dirt is logged as a place;
        // only air afterwards makes it a BREAK.
        final Action action = after.getMaterial().isAir() ? Action.BREAK : Action.PLACE;
        this.ctx.queue.offer(new BlockRecord(now(), Actor.source("#" + source), action, world,
                location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                Keys.material(before.getMaterial()), Keys.state(before),
                Keys.material(after.getMaterial()), Keys.state(after)));
    }

    @Override
    public void logContainer(final String source, final Location location, final ItemStack item, final boolean deposit) {
        // These cheap filters run before the region check, so a call that would be ignored anyway
        // never throws, even off its region thread.
        if (!isEnabled() || !location.isWorldLoaded() || item.getType().isAir() || item.getAmount() < 1) {
            return;
        }
        if (!Bukkit.isOwnedByCurrentRegion(location)) {
            throw new IllegalStateException("Container is in another region");
        }
        final String world = location.getWorld().getName();
        if (!this.ctx.settings().logging().worldLogged(world)) {
            return;
        }
        final Block block = Containers.normalize(location.getBlock());
        // The amount is stored separately and the item data is read from a one-count copy, so
        // stacks of different sizes give the same data.
        this.ctx.queue.offer(new ContainerRecord(now(), Actor.source("#" + source),
                deposit ? Action.DEPOSIT : Action.WITHDRAW, world, block.getX(), block.getY(), block.getZ(),
                Keys.material(block.getType()), Keys.material(item.getType()), item.getAmount(),
                Items.dataOf(item.asOne())));
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private <T> CompletableFuture<T> read(final SqlFunction<Connection, T> operation) {
        if (!isEnabled()) {
            return CompletableFuture.failedFuture(new IllegalStateException("JustLogs is not available"));
        }
        // The operation runs only after every queued write has been flushed, so it sees records
        // logged before this call.
        return this.ctx.writer.flushAll().thenCompose(ignored -> this.ctx.db.supply(operation));
    }

    private static LogEntry hideNetworkAddress(final LogEntry entry) {
        // Session entries are rebuilt with their last two components set to null, so API callers
        // get no stored network data; other entry types pass through unchanged.
        if (entry instanceof final SessionEntry s) {
            return new SessionEntry(s.id(), s.time(), s.user(), s.userIsPlayer(),
                    s.action(), s.world(), s.x(), s.y(), s.z(), null, null);
        }
        return entry;
    }
}
