/*
 * Stores undoable rollback, restore and undo actions and reloads the rows each one touched. record
 * inserts the action row, writes its link rows into the category's link table and flips bit 1 of
 * flags on those data rows, all through Database.transaction. lastUndoable picks the user's newest
 * action that no later action names in undo_of, and reads its category back from the link tables.
 * signRowsOf and rowsOf then reload the touched rows, oldest first, so the caller can apply or
 * reverse them.
 */
package me.fennoto.justlogs.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.fennoto.justlogs.model.BlockEntry;
import me.fennoto.justlogs.model.Category;
import me.fennoto.justlogs.model.SignEntry;

import org.jspecify.annotations.Nullable;

/**
 * The {@code rollbacks} table and its link tables, one per undoable category.
 *
 * <p>A rollback (or restore) records which rows one action touched and flips their
 * rolled-back flag. An undo is recorded the same way, pointing at the action it
 * takes back through {@code undo_of}.
 */
public final class RollbackStore {

    /** A rollback: sets the rolled-back flag on its rows. */
    public static final int KIND_ROLLBACK = 1;
    /** A restore: clears the rolled-back flag on its rows. */
    public static final int KIND_RESTORE = 2;
    /** The action has been applied. */
    public static final int STATUS_DONE = 3;
    /** The undo of a rollback: clears the rolled-back flag again. */
    public static final int KIND_UNDO_ROLLBACK = 4;
    /** The undo of a restore: sets the rolled-back flag again. */
    public static final int KIND_UNDO_RESTORE = 5;
    /** The action was issued in game. */
    public static final int SOURCE_GAME = 1;
    /** The action was issued from the console. */
    public static final int SOURCE_CONSOLE = 4;

    /** Rows per {@code ... WHERE id IN (...)} statement. */
    private static final int CHUNK = 500;

    /** An action that can still be undone. */
    public record Entry(long id, int kind, String query, Category category) {
        /** Whether the action put rows back (a restore or an undone rollback). */
        public boolean restores() {
            // These are exactly the two kinds for which record clears the rolled-back bit; the
            // other kinds set it.
            return kind == KIND_RESTORE || kind == KIND_UNDO_ROLLBACK;
        }
    }

    /**
     * Records one applied action and flips the flag bit on every row it touched,
     * as a single transaction.
     *
     * @param kind what this action is, one of the {@code KIND_} constants.
     */
    public long record(Connection c, int userId, int source, int kind,
            String query, int blocks, int chunks, long durationMs,
            @Nullable Long undoOf, Category category, List<Long> rowIds, int nowSec) throws SQLException {
        // The action row, its link rows and the flag update share one transaction lambda, so the
        // generated id is read before any link row uses it.
        return Database.transaction(c, tx -> {
            long id;
            try (PreparedStatement ps = tx.prepareStatement(
                    "INSERT INTO " + Migrations.table("rollbacks") + " (time, user_id, source, kind, status,"
                            + " query, bounds, blocks, chunks, duration_ms, undo_of) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setInt(1, nowSec);
                ps.setInt(2, userId);
                ps.setInt(3, source);
                ps.setInt(4, kind);
                ps.setInt(5, STATUS_DONE);
                ps.setString(6, query);
                // Bounds are not tracked; the column gets an empty JSON object.
                ps.setString(7, "{}");
                ps.setInt(8, blocks);
                ps.setInt(9, chunks);
                // Values above the unsigned 32-bit maximum are capped, so 5_000_000_000 ms is
                // stored as 4_294_967_295; negative values pass through unchanged.
                ps.setLong(10, Math.min(durationMs, 0xFFFF_FFFFL));
                // A null undoOf marks an original action; a non-null one hides its target from
                // lastUndoable's NOT EXISTS check.
                if (undoOf == null) {
                    ps.setNull(11, Types.INTEGER);
                } else {
                    ps.setLong(11, undoOf);
                }
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // Without a key the lambda throws before any link row or flag is written.
                    if (!keys.next()) {
                        throw new SQLException("no generated id for the rollback row");
                    }
                    id = keys.getLong(1);
                }
            }
            String link;
            // Only these three categories have link tables; any other category throws here, after
            // the action row has been inserted in the same transaction.
            switch (category) {
                case BLOCK -> link = "rollback_rows (rollback_id, block_id) VALUES (?, ?)";
                case CONTAINER -> link = "rollback_crows (rollback_id, container_id) VALUES (?, ?)";
                case SIGN -> link = "rollback_extra_rows (rollback_id, row_id, category) VALUES (?, ?, ?)";
                default -> throw new IllegalArgumentException("No rollback support for " + category);
            }
            try (PreparedStatement ps = tx.prepareStatement("INSERT INTO " + Migrations.table(link))) {
                for (long rowId : rowIds) {
                    ps.setLong(1, id);
                    ps.setLong(2, rowId);
                    // Only the sign link table has a third column; its category value is what
                    // lastUndoable and signRowsOf filter on.
                    if (category == Category.SIGN) {
                        ps.setString(3, category.name());
                    }
                    ps.addBatch();
                }
                // An empty rowIds list adds no batch entries, and setFlag's loop then never runs.
                ps.executeBatch();
            }
            // The bit is set for KIND_ROLLBACK and KIND_UNDO_RESTORE and cleared for every other
            // kind, so an undo reverses the flag change of the action it names.
            setFlag(tx, category.table(), rowIds, kind == KIND_ROLLBACK || kind == KIND_UNDO_RESTORE);
            return id;
        });
    }

    /**
     * Sets or clears the rolled-back bit (1) in {@code flags} on the given rows of
     * one table, in chunks of {@link #CHUNK}.
     */
    static void setFlag(Connection c, String table, List<Long> ids, boolean rolledBack) throws SQLException {
        // Each pass handles at most CHUNK ids; 1200 ids give statements of 500, 500 and 200.
        for (int from = 0; from < ids.size(); from += CHUNK) {
            List<Long> part = ids.subList(from, Math.min(ids.size(), from + CHUNK));
            // Builds one placeholder per id, so 3 ids give "?, ?, ?"; part is never empty because
            // the loop guard stops at ids.size().
            String in = "?" + ", ?".repeat(part.size() - 1);
            // Only bit 1 changes; every other bit in flags is kept.
            String set = rolledBack ? "flags = (flags | 1)" : "flags = (flags & ~1)";
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + Migrations.table(table) + " SET " + set + " WHERE id IN (" + in + ")")) {
                for (int i = 0; i < part.size(); i++) {
                    ps.setLong(i + 1, part.get(i));
                }
                ps.executeUpdate();
            }
        }
    }

    /**
     * The user's newest action that is DONE and has not been undone.
     */
    public @Nullable Entry lastUndoable(Connection c, int userId) throws SQLException {
        // The category comes from the sign link table if present, else CONTAINER or BLOCK.
        String sql = "SELECT id, kind, query, COALESCE("
                + "(SELECT x.category FROM " + Migrations.table("rollback_extra_rows") + " x WHERE x.rollback_id = r.id LIMIT 1),"
                + " CASE WHEN EXISTS (SELECT 1 FROM " + Migrations.table("rollback_crows") + " x WHERE x.rollback_id = r.id)"
                + " THEN 'CONTAINER' ELSE 'BLOCK' END)"
                + " FROM " + Migrations.table("rollbacks") + " r"
                + " WHERE user_id = ? AND status = " + STATUS_DONE
                + " AND NOT EXISTS (SELECT 1 FROM " + Migrations.table("rollbacks") + " u WHERE u.undo_of = r.id)"
                + " ORDER BY id DESC LIMIT 1";
        // Undo actions also qualify here when nothing has undone them. A category string that
        // matches no Category constant makes valueOf throw.
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns null when the user has no DONE action that is still undoable.
                return rs.next()
                        ? new Entry(rs.getLong(1), rs.getInt(2), rs.getString(3), Category.valueOf(rs.getString(4)))
                        : null;
            }
        }
    }

    /** The sign rows one action touched, oldest first. */
    public List<SignEntry> signRowsOf(Connection c, long rollbackId) throws SQLException {
        // Joins the sign query's b rows to the link table by row_id, keeps only SIGN links of this
        // action and orders by time, then id.
        String sql = SignStore.SELECT + " JOIN " + Migrations.table("rollback_extra_rows") + " r ON r.row_id = b.id"
                + " WHERE r.rollback_id = ? AND r.category = ? ORDER BY b.time, b.id";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, rollbackId);
            ps.setString(2, Category.SIGN.name());
            try (ResultSet rs = ps.executeQuery()) {
                return SignStore.read(rs, Integer.MAX_VALUE);
            }
        }
    }

    /** The block rows one action touched, oldest first. */
    public List<BlockEntry> rowsOf(Connection c, long rollbackId) throws SQLException {
        // The block ids are collected first, then fetched in CHUNK-sized IN queries.
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT block_id FROM " + Migrations.table("rollback_rows") + " WHERE rollback_id = ?")) {
            ps.setLong(1, rollbackId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        }
        // The list is sized for every linked id; ids with no matching block row simply add
        // nothing.
        List<BlockEntry> rows = new ArrayList<>(ids.size());
        for (int from = 0; from < ids.size(); from += CHUNK) {
            List<Long> part = ids.subList(from, Math.min(ids.size(), from + CHUNK));
            String in = "?" + ", ?".repeat(part.size() - 1);
            try (PreparedStatement ps = c.prepareStatement(BlockStore.SELECT + " WHERE b.id IN (" + in + ")")) {
                for (int i = 0; i < part.size(); i++) {
                    ps.setLong(i + 1, part.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    rows.addAll(BlockStore.read(rs, Integer.MAX_VALUE));
                }
            }
        }
        // The chunked queries come back in no set order; sort by time, then id.
        rows.sort(Comparator.comparingInt(BlockEntry::time).thenComparingLong(BlockEntry::id));
        // Ties on time fall back to id, so the order is the same on every call.
        return rows;
    }
}
