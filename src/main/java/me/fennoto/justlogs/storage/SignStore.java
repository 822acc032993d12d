/*
 * Stores sign text edits in batches and maps joined query rows back to SignEntry values. insert
 * resolves actor and world ids through IdCache first, then writes all rows through one batched
 * INSERT inside Database.transaction, with color and flags fixed to 0 by the SQL literal. SELECT
 * joins in user and world names, and read takes its columns by position, so the two must change
 * together.
 */
package me.fennoto.justlogs.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.SignEntry;
import me.fennoto.justlogs.model.SignRecord;

/** Sign text edits; color and flags are written as 0. */
public final class SignStore {
    /**
     * The literal 0, 0 fills color and flags, so old_text and new_text are parameters 9 and 10
     * although they are columns 11 and 12 in the column list.
     */
    private static final String INSERT = "INSERT INTO " + Migrations.table("sign")
            + " (time, user_id, world_id, x, y, z, action, side, color, flags, old_text, new_text)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, 0, ?, ?)";

    /**
     * Column 13 is flags, which read tests for its lowest bit; color is not selected.
     */
    static final String SELECT = "SELECT b.id, b.time, u.name, u.is_player, b.action, w.name, b.x, b.y, b.z,"
            + " b.side, b.old_text, b.new_text, b.flags FROM " + Migrations.table("sign") + " b"
            + " JOIN " + Migrations.table("users") + " u ON u.id = b.user_id"
            + " JOIN " + Migrations.table("worlds") + " w ON w.id = b.world_id";

    public void insert(Connection c, IdCache ids, List<SignRecord> rows) throws SQLException {
        if (rows.isEmpty()) {
            return;
        }
        // User and world ids are resolved per row before the transaction, index 0 user and index 1
        // world, aligned with rows by position.
        int[][] resolved = new int[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            SignRecord r = rows.get(i);
            resolved[i] = new int[] {ids.user(c, r.actor(), r.time()), ids.world(c, r.world())};
        }
        Database.transaction(c, tx -> {
            try (PreparedStatement ps = tx.prepareStatement(INSERT)) {
                for (int j = 0; j < rows.size(); j++) {
                    SignRecord row = rows.get(j);
                    ps.setInt(1, row.time());
                    ps.setInt(2, resolved[j][0]);
                    ps.setInt(3, resolved[j][1]);
                    ps.setInt(4, row.x());
                    ps.setInt(5, row.y());
                    ps.setInt(6, row.z());
                    ps.setInt(7, row.action().id());
                    ps.setInt(8, row.side());
                    // Old and new text go in as given; read later turns a stored NULL into an
                    // empty string.
                    ps.setString(9, row.oldText());
                    ps.setString(10, row.newText());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        });
    }

    static List<SignEntry> read(ResultSet rs, int max) throws SQLException {
        List<SignEntry> out = new ArrayList<>();
        // next() runs before the size check, so reaching max also steps past one row.
        while (rs.next() && out.size() < max) {
            // Unknown action ids fall back to SIGN_EDIT.
            Action action = Action.byId(rs.getInt(5)).orElse(Action.SIGN_EDIT);
            String oldText = rs.getString(11);
            String newText = rs.getString(12);
            // Column 10 is the side; the last argument is true when bit 0 of flags is set, e.g.
            // flags 3 gives true and flags 2 gives false. Rows written by insert have flags 0, so
            // it is false for them.
            out.add(new SignEntry(rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getInt(4) != 0, action,
                    rs.getString(6), rs.getInt(7), rs.getInt(8), rs.getInt(9), rs.getInt(10),
                    oldText == null ? "" : oldText, newText == null ? "" : newText,
                    (rs.getInt(13) & 1) != 0));
        }
        return out;
    }
}
