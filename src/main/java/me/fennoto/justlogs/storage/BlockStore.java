/*
 * Stores block-change rows and reads them back, along with an optional companion row that holds a
 * block's old NBT bytes. insert first resolves lookup ids through IdCache on the caller's
 * connection. Inside Database.transaction it then writes rows without NBT as one batch, and rows
 * with NBT one by one so that each generated id can key its block_nbt row. read turns rows of the
 * SELECT join into BlockEntry values and decodes the flags column. nbtFor then loads the blobs for
 * entries whose NBT bit is set.
 */
package me.fennoto.justlogs.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.BlockEntry;
import me.fennoto.justlogs.model.BlockRecord;

/** Block rows plus their optional NBT companion rows. */
public final class BlockStore {

    /**
     * The twelve placeholders are filled by bindRow in exactly this column order, so the column
     * list and bindRow must change together.
     */
    private static final String INSERT = "INSERT INTO " + Migrations.table("block")
            + " (time, user_id, world_id, x, y, z, action, old_mat, old_data, new_mat, new_data, flags)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * read depends on this column order, from index 1 to 14. Users and worlds are inner joins, so
     * a block row whose user or world is missing is dropped. Materials and blockdata are left
     * joins, so unmatched ids give nulls, which read turns into empty strings.
     */
    static final String SELECT = "SELECT b.id, b.time, u.name, u.is_player, b.action, w.name,"
            + " b.x, b.y, b.z, om.name, od.data, nm.name, nd.data, b.flags"
            + " FROM " + Migrations.table("block") + " b"
            + " JOIN " + Migrations.table("users") + " u ON u.id = b.user_id"
            + " JOIN " + Migrations.table("worlds") + " w ON w.id = b.world_id"
            + " LEFT JOIN " + Migrations.table("materials") + " om ON om.id = b.old_mat"
            + " LEFT JOIN " + Migrations.table("blockdata") + " od ON od.id = b.old_data"
            + " LEFT JOIN " + Migrations.table("materials") + " nm ON nm.id = b.new_mat"
            + " LEFT JOIN " + Migrations.table("blockdata") + " nd ON nd.id = b.new_data";

    /**
     * This is bit 2 of the flags column and marks a row that has a block_nbt companion. insert
     * only ever writes 0 or this value, while read also reports bit 1 separately.
     */
    static final int FLAG_NBT = 2;

    /**
     * An empty list returns before any lookup. Rows with NBT are inserted after the whole batch,
     * so for rows [A with NBT, B, C] the rows B and C get their ids before A does.
     */
    public void insert(Connection c, IdCache ids, List<BlockRecord> rows) throws SQLException {
        if (rows.isEmpty()) {
            return;
        }
        // Resolve lookup ids before opening the transaction.
        int[][] resolved = new int[rows.size()][];
        // Each entry has the layout [user, world, oldMat, oldData, newMat, newData], and bindRow
        // reads it by those indexes.
        for (int i = 0; i < rows.size(); i++) {
            BlockRecord r = rows.get(i);
            resolved[i] = new int[] {
                ids.user(c, r.actor(), r.time()), ids.world(c, r.world()), ids.material(c, r.oldMaterial()),
                ids.blockData(c, r.oldData()), ids.material(c, r.newMaterial()), ids.blockData(c, r.newData()),
            };
        }
        // If the connection already has auto-commit off, this unit joins the caller's transaction.
        // Otherwise a failure anywhere below rolls back both the batched rows and the NBT rows
        // together.
        Database.transaction(c, tx -> {
            // Rows without NBT go in as one batch; rows carrying NBT need the generated id
            // for their companion row, so those go in one at a time.
            try (PreparedStatement ps = tx.prepareStatement(INSERT)) {
                for (int j = 0; j < rows.size(); j++) {
                    // A row counts as carrying NBT exactly when oldNbt is non-null. Such rows are
                    // skipped here and handled by the loop below.
                    if (rows.get(j).oldNbt() != null) {
                        continue;
                    }
                    bindRow(ps, rows.get(j), resolved[j], 0);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            for (int j = 0; j < rows.size(); j++) {
                BlockRecord row = rows.get(j);
                if (row.oldNbt() == null) {
                    continue;
                }
                long id;
                try (PreparedStatement ps = tx.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
                    bindRow(ps, row, resolved[j], FLAG_NBT);
                    ps.executeUpdate();
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        // Without a generated id the companion row cannot be linked. The exception
                        // makes the transaction roll back every row from this call.
                        if (!keys.next()) {
                            throw new SQLException("no generated id for a block row");
                        }
                        id = keys.getLong(1);
                    }
                }
                try (PreparedStatement ps = tx.prepareStatement(
                        "INSERT INTO " + Migrations.table("block_nbt") + " (block_id, old_nbt) VALUES (?, ?)")) {
                    ps.setLong(1, id);
                    ps.setBytes(2, row.oldNbt());
                    ps.executeUpdate();
                }
            }
            return null;
        });
    }

    /**
     * id must be a six-element array from insert's resolved table. flags is written unchanged into
     * the last column.
     */
    private static void bindRow(PreparedStatement ps, BlockRecord r, int[] id, int flags) throws SQLException {
        ps.setInt(1, r.time());
        ps.setInt(2, id[0]);
        ps.setInt(3, id[1]);
        ps.setInt(4, r.x());
        ps.setInt(5, r.y());
        ps.setInt(6, r.z());
        ps.setInt(7, r.action().id());
        ps.setInt(8, id[2]);
        ps.setInt(9, id[3]);
        ps.setInt(10, id[4]);
        ps.setInt(11, id[5]);
        ps.setInt(12, flags);
    }

    /** Fetch the NBT blobs for the rows flagged as having NBT, keyed by block row id. */
    public Map<Long, byte[]> nbtFor(Connection c, List<BlockEntry> rows) throws SQLException {
        Map<Long, byte[]> out = new HashMap<>();
        // Only entries flagged hasNbt are looked up. With none, the loop never runs and an empty
        // map is returned.
        List<Long> ids = rows.stream().filter(BlockEntry::hasNbt).map(BlockEntry::id).toList();
        // Ids are queried in chunks of at most 500, so 1203 ids run as 500, 500 and 203.
        for (int from = 0; from < ids.size(); from += 500) {
            List<Long> part = ids.subList(from, Math.min(ids.size(), from + 500));
            // A chunk is never empty because from is always less than the size, so n ids give "?"
            // followed by n-1 copies of ", ?".
            String in = "?" + ", ?".repeat(part.size() - 1);
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT block_id, old_nbt FROM " + Migrations.table("block_nbt") + " WHERE block_id IN (" + in + ")")) {
                for (int i = 0; i < part.size(); i++) {
                    ps.setLong(i + 1, part.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        byte[] data = rs.getBytes(2);
                        // Null blobs are left out, so a missing key means there is no data for
                        // that block row.
                        if (data != null) {
                            out.put(rs.getLong(1), data);
                        }
                    }
                }
            }
        }
        return out;
    }

    static List<BlockEntry> read(ResultSet rs, int max) throws SQLException {
        List<BlockEntry> out = new ArrayList<>();
        // rs.next() is evaluated before the size check, so once max rows are collected the cursor
        // has already moved one row further.
        while (rs.next() && out.size() < max) {
            // An action id with no matching Action is read as BREAK.
            Action action = Action.byId(rs.getInt(5)).orElse(Action.BREAK);
            String oldMat = rs.getString(10);
            String newMat = rs.getString(12);
            out.add(new BlockEntry(
                    rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getInt(4) != 0, action, rs.getString(6),
                    rs.getInt(7), rs.getInt(8), rs.getInt(9),
                    oldMat == null ? "" : oldMat, nullToEmpty(rs.getString(11)),
                    newMat == null ? "" : newMat, nullToEmpty(rs.getString(13)),
                    (rs.getInt(14) & 1) != 0, (rs.getInt(14) & FLAG_NBT) != 0));
        }
        return out;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
