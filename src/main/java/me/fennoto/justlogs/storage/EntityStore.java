/*
 * Stores entity events and kills and reads them back. insert resolves the actor, world, entity
 * type and optional victim ids through IdCache, then writes every row in a single batch inside
 * Database.transaction. read turns rows of the SELECT join into EntityEntry values.
 */
package me.fennoto.justlogs.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.EntityEntry;
import me.fennoto.justlogs.model.EntityRecord;

/** Entity events and kills. */
public final class EntityStore {

    /**
     * There are twelve placeholders. entity_data_id is always NULL and flags is always 0, so
     * insert never sets them.
     */
    private static final String INSERT = "INSERT INTO " + Migrations.table("entity")
            + " (time, user_id, world_id, x, y, z, action, entity_id, victim_user_id, cause, name, detail,"
            + " entity_data_id, flags) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, 0)";

    /**
     * The victim is a second join on users. Being a left join, it keeps rows that have no victim
     * and returns a null victim name for them. b.name and b.detail come from the entity row
     * itself.
     */
    static final String SELECT = "SELECT b.id, b.time, u.name, u.is_player, b.action, w.name,"
            + " b.x, b.y, b.z, e.name, vu.name, b.name, b.detail, b.flags"
            + " FROM " + Migrations.table("entity") + " b"
            + " JOIN " + Migrations.table("users") + " u ON u.id = b.user_id"
            + " JOIN " + Migrations.table("worlds") + " w ON w.id = b.world_id"
            + " LEFT JOIN " + Migrations.table("entities") + " e ON e.id = b.entity_id"
            + " LEFT JOIN " + Migrations.table("users") + " vu ON vu.id = b.victim_user_id";

    public void insert(Connection c, IdCache ids, List<EntityRecord> rows) throws SQLException {
        if (rows.isEmpty()) {
            return;
        }
        int[][] resolved = new int[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            EntityRecord r = rows.get(i);
            // A null victim skips the lookup and uses 0 as a sentinel, which is written as SQL
            // NULL below.
            int victimId = r.victim() == null ? 0 : ids.user(c, r.victim(), r.time());
            resolved[i] = new int[] {
                ids.user(c, r.actor(), r.time()), ids.world(c, r.world()),
                ids.entity(c, r.entityType()), victimId,
            };
        }
        Database.transaction(c, tx -> {
            try (PreparedStatement ps = tx.prepareStatement(INSERT)) {
                for (int j = 0; j < rows.size(); j++) {
                    EntityRecord row = rows.get(j);
                    ps.setInt(1, row.time());
                    ps.setInt(2, resolved[j][0]);
                    ps.setInt(3, resolved[j][1]);
                    ps.setInt(4, row.x());
                    ps.setInt(5, row.y());
                    ps.setInt(6, row.z());
                    ps.setInt(7, row.action().id());
                    ps.setInt(8, resolved[j][2]);
                    // This checks the 0 victim sentinel, so rows without a victim store NULL in
                    // victim_user_id.
                    if (resolved[j][3] == 0) {
                        ps.setNull(9, java.sql.Types.INTEGER);
                    } else {
                        ps.setInt(9, resolved[j][3]);
                    }
                    // cause is written unchanged as an integer.
                    ps.setInt(10, row.cause());
                    // A null name or detail is stored as SQL NULL, and read returns it as null.
                    if (row.name() == null) {
                        ps.setNull(11, java.sql.Types.VARCHAR);
                    } else {
                        ps.setString(11, row.name());
                    }
                    if (row.detail() == null) {
                        ps.setNull(12, java.sql.Types.VARCHAR);
                    } else {
                        ps.setString(12, row.detail());
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        });
    }

    static List<EntityEntry> read(ResultSet rs, int max) throws SQLException {
        List<EntityEntry> out = new ArrayList<>();
        // Because rs.next() runs before the size check, the cursor moves one row past the last row
        // kept.
        while (rs.next() && out.size() < max) {
            // An action id with no matching Action is read as KILL.
            Action action = Action.byId(rs.getInt(5)).orElse(Action.KILL);
            String entityType = rs.getString(10);
            // A missing entity type becomes an empty string. The victim name, name and detail keep
            // any null.
            out.add(new EntityEntry(
                    rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getInt(4) != 0, action, rs.getString(6),
                    rs.getInt(7), rs.getInt(8), rs.getInt(9),
                    entityType == null ? "" : entityType, rs.getString(11),
                    rs.getString(12), rs.getString(13), (rs.getInt(14) & 1) != 0));
        }
        return out;
    }
}
