/*
 * Logs chat messages and commands to two separate tables that share one column layout, and maps
 * joined rows from either back into TextEntry values. insertChat and insertCommand take the same
 * two steps: resolve each record's actor and world to ids through IdCache, then bind all rows into
 * one batched INSERT inside Database.transaction. Neither table stores an action, so read takes
 * the Action from its caller and stamps it on every entry.
 */
package me.fennoto.justlogs.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.ChatRecord;
import me.fennoto.justlogs.model.CommandRecord;
import me.fennoto.justlogs.model.TextEntry;

/** Chat and command logging, one table each. */
public final class TextStore {
    /**
     * Seven positional parameters, with the message last.
     */
    private static final String INSERT_CHAT = "INSERT INTO " + Migrations.table("chat")
            + " (time, user_id, world_id, x, y, z, message) VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Same column list as the chat insert, aimed at the command table.
     */
    private static final String INSERT_COMMAND = "INSERT INTO " + Migrations.table("command")
            + " (time, user_id, world_id, x, y, z, message) VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Inner joins return only rows whose user and world ids exist; read fetches columns 1 to 9 by
     * position, with the message at 9.
     */
    static final String SELECT_CHAT = "SELECT b.id, b.time, u.name, u.is_player, w.name, b.x, b.y, b.z, b.message"
            + " FROM " + Migrations.table("chat") + " b"
            + " JOIN " + Migrations.table("users") + " u ON u.id = b.user_id"
            + " JOIN " + Migrations.table("worlds") + " w ON w.id = b.world_id";

    /**
     * Identical to SELECT_CHAT except for the source table, so one read method handles both.
     */
    static final String SELECT_COMMAND = "SELECT b.id, b.time, u.name, u.is_player, w.name, b.x, b.y, b.z, b.message"
            + " FROM " + Migrations.table("command") + " b"
            + " JOIN " + Migrations.table("users") + " u ON u.id = b.user_id"
            + " JOIN " + Migrations.table("worlds") + " w ON w.id = b.world_id";

    public void insertChat(Connection c, IdCache ids, List<ChatRecord> rows) throws SQLException {
        // An empty batch returns without touching IdCache or opening a transaction.
        if (rows.isEmpty()) {
            return;
        }
        // Per-row id pairs, user at index 0 and world at index 1, resolved on c before the
        // transaction callback and matched to rows by index.
        int[][] resolved = new int[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            ChatRecord r = rows.get(i);
            resolved[i] = new int[] {ids.user(c, r.actor(), r.time()), ids.world(c, r.world())};
        }
        Database.transaction(c, tx -> {
            try (PreparedStatement ps = tx.prepareStatement(INSERT_CHAT)) {
                for (int j = 0; j < rows.size(); j++) {
                    ChatRecord row = rows.get(j);
                    ps.setInt(1, row.time());
                    ps.setInt(2, resolved[j][0]);
                    ps.setInt(3, resolved[j][1]);
                    ps.setInt(4, row.x());
                    ps.setInt(5, row.y());
                    ps.setInt(6, row.z());
                    ps.setString(7, row.message());
                    ps.addBatch();
                }
                // One executeBatch sends every chat row; the lambda returns null as it has no
                // result to pass back.
                ps.executeBatch();
            }
            return null;
        });
    }

    public void insertCommand(Connection c, IdCache ids, List<CommandRecord> rows) throws SQLException {
        if (rows.isEmpty()) {
            return;
        }
        // Same id resolution as insertChat, for command records.
        int[][] resolved = new int[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            CommandRecord r = rows.get(i);
            resolved[i] = new int[] {ids.user(c, r.actor(), r.time()), ids.world(c, r.world())};
        }
        Database.transaction(c, tx -> {
            try (PreparedStatement ps = tx.prepareStatement(INSERT_COMMAND)) {
                for (int j = 0; j < rows.size(); j++) {
                    CommandRecord row = rows.get(j);
                    ps.setInt(1, row.time());
                    ps.setInt(2, resolved[j][0]);
                    ps.setInt(3, resolved[j][1]);
                    ps.setInt(4, row.x());
                    ps.setInt(5, row.y());
                    ps.setInt(6, row.z());
                    ps.setString(7, row.message());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        });
    }

    /**
     * The action is supplied by the caller because neither table has an action column; every
     * returned entry carries it.
     */
    static List<TextEntry> read(ResultSet rs, Action action, int max) throws SQLException {
        List<TextEntry> out = new ArrayList<>();
        // next() is called before the size check, so stopping at max also advances past one extra
        // row.
        while (rs.next() && out.size() < max) {
            // A NULL message becomes an empty string.
            String msg = rs.getString(9);
            out.add(new TextEntry(rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getInt(4) != 0,
                    action, rs.getString(5), rs.getInt(6), rs.getInt(7), rs.getInt(8),
                    msg == null ? "" : msg));
        }
        return out;
    }
}
