package me.fennoto.justlogs.command;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fennoto.justlogs.query.LogQuery;
import me.fennoto.justlogs.query.Origin;

import org.jspecify.annotations.Nullable;

/**
 * Per-viewer cache of the last lookup, kept so its pages can be walked without repeating it.
 */
public final class ResultCache {

    /** Key used for console viewers; the all-zero UUID. */
    public static final UUID CONSOLE = new UUID(0L, 0L);

    /**
     * @param total    matching rows, possibly {@code capped}
     * @param cursors  cursor that starts each page, by page number
     */
    public record Entry(
            LogQuery query,
            Origin origin,
            int total,
            boolean capped,
            int pageSize,
            boolean spot,
            String spotWorld,
            int spotX,
            int spotY,
            int spotZ,
            Map<Integer, String> cursors,
            long createdMillis) {

        /** Page count; never below 1, even for an empty result. */
        public int pages() {
            // Ceiling division. For example, 17 rows at 8 per page gives (17 + 7) / 8 = 3 pages,
            // and 0 rows gives 0, which is raised to 1. A pageSize of 0 throws
            // ArithmeticException.
            return Math.max(1, (total + pageSize - 1) / pageSize);
        }
    }

    /**
     * A concurrent map, so expire can sweep while viewers put and get.
     */
    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();

    /** Stores or replaces a viewer's last lookup result. */
    public void put(UUID viewer, Entry entry) {
        entries.put(viewer, entry);
    }

    /** The viewer's last result, or {@code null} when none exists or it is older than {@code ttlMillis}. */
    public @Nullable Entry get(UUID viewer, long ttlMillis) {
        Entry e = entries.get(viewer);
        if (e == null) return null;
        if (System.currentTimeMillis() - e.createdMillis() > ttlMillis) {
            // The two-argument remove drops the mapping only if it still holds this stale entry,
            // so a fresh put racing with this call survives.
            entries.remove(viewer, e);
            return null;
        }
        return e;
    }

    /** Forgets a viewer's last result. */
    public void remove(UUID viewer) {
        entries.remove(viewer);
    }

    /** Expires entries older than {@code ttlMillis}. */
    public void expire(long ttlMillis) {
        long now = System.currentTimeMillis();
        // Removing through the values view deletes the mappings from the map. As in get, the
        // comparison is strict, so an entry exactly ttlMillis old is kept.
        entries.values().removeIf(e -> now - e.createdMillis() > ttlMillis);
    }
}
