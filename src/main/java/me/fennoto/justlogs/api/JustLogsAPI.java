/*
 * Defines the contract other plugins call. Reads return futures of entries, pages or counts, the
 * two log methods only enqueue records, and Page carries one page of rows plus an opaque cursor to
 * the next page.
 */
package me.fennoto.justlogs.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.fennoto.justlogs.model.LogEntry;
import me.fennoto.justlogs.query.LogQuery;
import me.fennoto.justlogs.query.QuerySyntaxException;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Facade for other plugins. Write calls enqueue records; they do not
 * force a synchronous database write on the caller thread.
 */
public interface JustLogsAPI {

    int apiVersion();

    boolean isEnabled();

    LogQuery parse(String query) throws QuerySyntaxException;

    LogQuery.Builder query();

    CompletableFuture<Page> lookup(LogQuery query, @Nullable String cursor, int limit);

    CompletableFuture<List<LogEntry>> blockHistory(Location location, int limit);

    CompletableFuture<Long> count(LogQuery query);

    /** Queues a completed block change. */
    void logBlockChange(String pluginName, Location location, BlockData before, BlockData after);

    /** Queues a resolved external container transaction on the location's region thread. */
    void logContainer(String pluginName, Location location, ItemStack item, boolean deposit);

    record Page(List<LogEntry> rows, @Nullable String nextCursor) {

        public Page {
            // List.copyOf makes the rows immutable and throws on a null list or a null element, so
            // a Page never shares its caller's list.
            rows = List.copyOf(rows);
        }
    }
}
