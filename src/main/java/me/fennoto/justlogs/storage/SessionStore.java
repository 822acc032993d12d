/*
 * Writes session events to the session table in batches and turns joined query rows back into
 * SessionEntry values. insert first resolves each record's actor and world to integer ids through
 * IdCache, then binds every row into one batched INSERT run inside Database.transaction. SELECT
 * joins in user and world names, and read expects a result set whose columns follow SELECT's order
 * exactly.
 */
package me.fennoto.justlogs.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.SessionEntry;
import me.fennoto.justlogs.model.SessionRecord;

/** Session events (logins and the like), with the hashed and the plain IP. */
public final class SessionStore {
    /**
     * The nine placeholders are bound by position in insert; ip_hash and ip may be bound as SQL
     * NULL.
     */
    private static final String INSERT = "INSERT INTO " + Migrations.table("session")
            + " (time, user_id, world_id, x, y, z, action, ip_hash, ip) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Inner joins mean a session row only comes back when both its user_id and world_id match rows
     * in the users and worlds tables; columns 1 to 11 here are what read indexes by number.
     */
    static final String SELECT = "SELECT b.id, b.time, u.name, u.is_player, b.action, w.name, b.x, b.y, b.z,"
            + " b.ip_hash, b.ip FROM " + Migrations.table("session") + " b"
            + " JOIN " + Migrations.table("users") + " u ON u.id = b.user_id"
            + " JOIN " + Migrations.table("worlds") + " w ON w.id = b.world_id";

    public void insert(Connection c, IdCache ids, List<SessionRecord> rows) throws SQLException {
        // Empty input returns before any id lookup or transaction.
        if (rows.isEmpty()) {
            return;
        }
        // Ids are looked up on c before the transaction callback starts, one pair per row: index 0
        // is the user id and index 1 the world id, kept in the same order as rows so the batch
        // loop picks them by j.
        int[][] resolved = new int[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            SessionRecord r = rows.get(i);
            resolved[i] = new int[] {ids.user(c, r.actor(), r.time()), ids.world(c, r.world())};
        }
        Database.transaction(c, tx -> {
            try (PreparedStatement ps = tx.prepareStatement(INSERT)) {
                for (int j = 0; j < rows.size(); j++) {
                    SessionRecord row = rows.get(j);
                    ps.setInt(1, row.time());
                    ps.setInt(2, resolved[j][0]);
                    ps.setInt(3, resolved[j][1]);
                    ps.setInt(4, row.x());
                    ps.setInt(5, row.y());
                    ps.setInt(6, row.z());
                    ps.setInt(7, row.action().id());
                    // A null hash or address is bound as an explicit SQL NULL of VARCHAR type.
                    if (row.ipHash() == null) {
                        ps.setNull(8, Types.VARCHAR);
                    } else {
                        ps.setString(8, row.ipHash());
                    }
                    if (row.ip() == null) {
                        ps.setNull(9, Types.VARCHAR);
                    } else {
                        ps.setString(9, row.ip());
                    }
                    ps.addBatch();
                }
                // All rows go to the database in one executeBatch call; the callback returns null
                // since it yields no value.
                ps.executeBatch();
            }
            return null;
        });
    }

    /**
     * The cursor is advanced before the size check, so when the limit is hit one further row has
     * already been stepped over; a max of 0 or less gives an empty list.
     */
    static List<SessionEntry> read(ResultSet rs, int max) throws SQLException {
        List<SessionEntry> out = new ArrayList<>();
        while (rs.next() && out.size() < max) {
            // An action id that Action.byId does not know falls back to LOGIN rather than failing
            // the read.
            Action action = Action.byId(rs.getInt(5)).orElse(Action.LOGIN);
            // is_player is stored as an integer, and any non-zero value counts as a player.
            out.add(new SessionEntry(rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getInt(4) != 0,
                    action, rs.getString(6), rs.getInt(7), rs.getInt(8), rs.getInt(9),
                    rs.getString(10), rs.getString(11)));
        }
        return out;
    }
}
