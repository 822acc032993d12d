/*
 * Stores batches of interact records as rows of integer ids and reads them back as entries. insert
 * resolves user, world and material ids through IdCache, then writes every row in one transaction.
 * read turns rows from the SELECT join back into entries, stopping at a maximum count.
 */
package me.fennoto.justlogs.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.InteractEntry;
import me.fennoto.justlogs.model.InteractRecord;

/**
 * Writes and reads the interact table: what an actor touched, opened or triggered.
 * Only the material is interned for these rows, no block data.
 */
public final class InteractStore {

    private static final String INSERT =
            "INSERT INTO " + Migrations.table("interact") + " (time, user_id, world_id, x, y, z, action, mat) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * The inner joins drop any row whose user or world is missing, while the left join keeps rows
     * whose mat has no materials row, returning a null name. The column order here fixes the
     * indexes that read uses.
     */
    static final String SELECT =
            "SELECT b.id, b.time, u.name, u.is_player, b.action, w.name, b.x, b.y, b.z, m.name " +
                    "FROM " + Migrations.table("interact") + " b " +
                    "JOIN " + Migrations.table("users") + " u ON u.id = b.user_id " +
                    "JOIN " + Migrations.table("worlds") + " w ON w.id = b.world_id " +
                    "LEFT JOIN " + Migrations.table("materials") + " m ON m.id = b.mat";

    public void insert(Connection c, IdCache ids, List<InteractRecord> rows) throws SQLException {
        if (rows.isEmpty()) return;

        // Ids are resolved on c before the transaction opens, so any new dictionary rows are
        // written outside the batch transaction; slot 0 is the user, 1 the world and 2 the
        // material.
        int[][] resolved = new int[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            InteractRecord r = rows.get(i);
            resolved[i] = new int[]{ids.user(c, r.actor(), r.time()),
                    ids.world(c, r.world()), ids.material(c, r.material())};
        }

        // All rows go into one batch inside a single transaction.
        Database.transaction(c, tx -> {
            try (PreparedStatement ps = tx.prepareStatement(INSERT)) {
                for (int i = 0; i < rows.size(); i++) {
                    InteractRecord r = rows.get(i);
                    ps.setInt(1, r.time());
                    ps.setInt(2, resolved[i][0]);
                    ps.setInt(3, resolved[i][1]);
                    ps.setInt(4, r.x());
                    ps.setInt(5, r.y());
                    ps.setInt(6, r.z());
                    ps.setInt(7, r.action().id());
                    ps.setInt(8, resolved[i][2]);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        });
    }

    static List<InteractEntry> read(java.sql.ResultSet rs, int max) throws SQLException {
        List<InteractEntry> out = new ArrayList<>();
        // rs.next() runs before the size check, so once max is reached the cursor has already
        // moved past one row that is not returned.
        while (rs.next() && out.size() < max) {
            // An action id with no matching Action is read as CLICK, and a null material name from
            // the left join becomes "".
            Action action = Action.byId(rs.getInt(5)).orElse(Action.CLICK);
            String mat = rs.getString(10);
            out.add(new InteractEntry(rs.getLong(1), rs.getInt(2), rs.getString(3),
                    rs.getInt(4) != 0, action, rs.getString(6), rs.getInt(7), rs.getInt(8),
                    rs.getInt(9), mat == null ? "" : mat));
        }
        return out;
    }
}
