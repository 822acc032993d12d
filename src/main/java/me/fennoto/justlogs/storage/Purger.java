package me.fennoto.justlogs.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;

import me.fennoto.justlogs.model.Category;

import org.jspecify.annotations.Nullable;

/**
 * Deletes old log rows: only the chosen categories are touched (all when none are given), optionally in a
 * single world. Aux compaction only removes aux rows that no longer have any referencing log row. Then
 * optionally OPTIMIZE/VACUUM to reclaim space.
 */
public final class Purger {
    private Purger() {
    }

    public record Result(long deleted, long durationMs) {
    }

    /**
     * Delete rows older than {@code cutoffSec} from the chosen {@code categories}; world-scoped when
     * {@code worldName} != null (nothing is deleted if that world is unknown). Then compact aux + optimize
     * (when {@code optimize}).
     */
    public static Result purge(Connection c, IdCache ids, DbConfig.Dialect dialect, int cutoffSec,
                               Collection<Category> categories, @Nullable String worldName, boolean optimize) throws SQLException {
        long started = System.nanoTime();
        // An empty collection means every category, not none.
        Collection<Category> targets = categories.isEmpty() ? List.of(Category.values()) : categories;
        Integer worldId = null;
        if (worldName != null) {
            int wid = ids.findWorld(c, worldName);
            // A negative id marks an unknown world. Return before any delete or optimize,
            // reporting 0 rows and 0 ms.
            if (wid < 0) {
                return new Result(0, 0);
            }
            worldId = wid;
        }
        long deleted = 0;
        boolean touchedBlock = false;
        boolean touchedItems = false;
        for (Category cat : targets) {
            if (cat == Category.BLOCK) {
                touchedBlock = true;
            }
            if (cat == Category.CONTAINER || cat == Category.ITEM) {
                touchedItems = true;
            }
            String table = Migrations.table(cat.table());
            // Only strictly older rows go: a row whose time equals cutoffSec is kept.
            String sql = "DELETE FROM " + table + " WHERE time < ?"
                + (worldId != null ? " AND world_id = ?" : "");
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setInt(1, cutoffSec);
                if (worldId != null) {
                    ps.setInt(2, worldId);
                }
                // Counts log rows only; the aux rows removed below are not included.
                deleted += ps.executeUpdate();
            }
        }
        // Compact only the aux tables whose source rows we just removed: block_nbt rows are dead once their
        // block rows are gone; item_data rows are dead once their container/item rows are gone.
        if (touchedBlock) {
            // This scans the whole aux table, not just the purged world, so every block_nbt row
            // without a matching block row is removed.
            try (Statement st = c.createStatement()) {
                st.executeUpdate("DELETE FROM " + Migrations.table("block_nbt")
                    + " WHERE block_id NOT IN (SELECT id FROM " + Migrations.table("block") + ")");
            }
        }
        if (touchedItems) {
            try (Statement st = c.createStatement()) {
                // The IS NOT NULL filters are required. NOT IN against a list containing NULL is
                // never true, which would keep every item_data row.
                st.executeUpdate("DELETE FROM " + Migrations.table("item_data")
                    + " WHERE id NOT IN (SELECT item_data_id FROM " + Migrations.table("container") + " WHERE item_data_id IS NOT NULL)"
                    + " AND id NOT IN (SELECT item_data_id FROM " + Migrations.table("item") + " WHERE item_data_id IS NOT NULL)");
            }
        }
        if (optimize) {
            optimize(c, dialect, targets);
        }
        // The nanoTime difference converted to ms, e.g. 2,500,000,000 ns gives 2500.
        return new Result(deleted, (System.nanoTime() - started) / 1_000_000);
    }

    /** Reclaim space: PRAGMA optimize + VACUUM on SQLite (needs autocommit, so the tx is suspended), OPTIMIZE TABLE on MariaDB. */
    private static void optimize(Connection c, DbConfig.Dialect dialect, Collection<Category> targets) throws SQLException {
        // VACUUM cannot run inside a transaction. Switching autocommit on commits the pending
        // deletes first, so they stay committed even if VACUUM then fails.
        if (dialect == DbConfig.Dialect.SQLITE) {
            boolean prev = c.getAutoCommit();
            if (!prev) {
                c.setAutoCommit(true);
            }
            try (Statement st = c.createStatement()) {
                st.execute("PRAGMA optimize");
                st.execute("VACUUM");
            } finally {
                // Restored in finally, so the caller gets the connection back in manual-commit
                // mode even when a statement throws.
                if (!prev) {
                    c.setAutoCommit(false);
                }
            }
        } else {
            // Only the category tables are optimized here; block_nbt and item_data are not.
            for (Category cat : targets) {
                try (Statement st = c.createStatement()) {
                    st.execute("OPTIMIZE TABLE " + Migrations.table(cat.table()));
                }
            }
        }
    }

}
