/*
 * Writes batches of item-transfer rows and reads them back as entries. insert first turns each
 * row's actor, world and material into ids through IdCache, outside the transaction, and then
 * batches every insert inside one Database.transaction call. Item data blobs are passed to
 * ItemDataStore.intern on the transaction connection, and the returned id is stored. SELECT joins
 * the user, world and material names, and read maps its columns by position, so the two must
 * change together.
 */
package me.fennoto.justlogs.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.ItemEntry;
import me.fennoto.justlogs.model.ItemRecord;

/** Item-transfer persistence, with normalized item data. */
public final class ItemStore {

    private final ItemDataStore itemDataStore = new ItemDataStore();

    /**
     * Parameters 1 to 10 are set in this column order by insert, and flags is always written as 0.
     */
    private static final String INSERT = "INSERT INTO " + Migrations.table("item")
        + " (time, user_id, world_id, x, y, z, action, mat, amount, item_data_id, flags) "
        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";
    /**
     * The materials join is LEFT so a row whose material id has no name still comes back, and read
     * turns that null name into "".
     */
    static final String SELECT = "SELECT b.id, b.time, u.name, u.is_player, b.action, w.name, "
        + "b.x, b.y, b.z, m.name, b.amount, b.item_data_id, b.flags "
        + "FROM " + Migrations.table("item") + " b "
        + "JOIN " + Migrations.table("users") + " u ON u.id = b.user_id "
        + "JOIN " + Migrations.table("worlds") + " w ON w.id = b.world_id "
        + "LEFT JOIN " + Migrations.table("materials") + " m ON m.id = b.mat";

    public void insert(Connection c, IdCache ids, List<ItemRecord> rows) throws SQLException {
        // An empty list returns before any id lookup or transaction. Otherwise resolved[i] holds
        // the user, world and material ids at indexes 0, 1 and 2.
        if (rows.isEmpty()) return;
        // Resolve user, world and material ids before the batch transaction.
        int[][] resolved = new int[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            ItemRecord row = rows.get(i);
            resolved[i] = new int[] {
                ids.user(c, row.actor(), row.time()), ids.world(c, row.world()), ids.material(c, row.material())
            };
        }
        Database.transaction(c, tx -> {
            try (PreparedStatement ps = tx.prepareStatement(INSERT)) {
                for (int i = 0; i < rows.size(); i++) {
                    ItemRecord row = rows.get(i);
                    byte[] data = row.itemData();
                    ps.setInt(1, row.time());
                    ps.setInt(2, resolved[i][0]);
                    ps.setInt(3, resolved[i][1]);
                    ps.setInt(4, row.x());
                    ps.setInt(5, row.y());
                    ps.setInt(6, row.z());
                    ps.setInt(7, row.action().id());
                    ps.setInt(8, resolved[i][2]);
                    ps.setInt(9, row.amount());
                    if (data == null) {
                        ps.setNull(10, java.sql.Types.BIGINT);
                    } else {
                        // The material id is passed along with the blob, and intern runs on tx,
                        // the same connection as the batch.
                        ps.setLong(10, itemDataStore.intern(tx, data, resolved[i][2]));
                    }
                    ps.addBatch();
                }
                // All rows go out in one batch, and any SQLException propagates out of the
                // transaction lambda.
                ps.executeBatch();
            }
            return null;
        });
    }

    /** Reads up to {@code cap} entries from a result set produced by {@link #SELECT}. */
    static List<ItemEntry> read(ResultSet rs, int cap) throws SQLException {
        List<ItemEntry> out = new ArrayList<>();
        // rs.next() is evaluated before the size check, so the cursor still advances once more
        // when cap is reached. A cap of 0 yields an empty list.
        while (rs.next() && out.size() < cap) {
            // An action id that Action.byId does not know is reported as DROP.
            Action action = Action.byId(rs.getInt(5)).orElse(Action.DROP);
            String mat = rs.getString(10);
            // A NULL item_data_id reads as 0 through getLong, so has-data is false. Only bit 1 of
            // flags is read.
            out.add(new ItemEntry(rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getInt(4) != 0,
                    action, rs.getString(6), rs.getInt(7), rs.getInt(8), rs.getInt(9),
                    mat == null ? "" : mat, rs.getInt(11), rs.getLong(12) > 0,
                    (rs.getInt(13) & 1) != 0));
        }
        return out;
    }
}
