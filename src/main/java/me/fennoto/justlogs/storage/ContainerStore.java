/*
 * Stores item-transaction rows and reads them back. Before the transaction, insert resolves user,
 * world and material ids and interns each item payload through ItemDataStore, and then writes all
 * rows in a single batch inside Database.transaction. read maps rows from either SELECT variant to
 * ContainerEntry. rowsOf collects the container ids linked to a rollback, reloads them together
 * with their payload bytes in chunks of 500, and sorts the result.
 */
package me.fennoto.justlogs.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.ContainerEntry;
import me.fennoto.justlogs.model.ContainerRecord;

/** Item-transaction rows. Interns item payloads through {@link ItemDataStore}. */
public final class ContainerStore {

    /**
     * flags is the literal 0, so this class never sets any flag bit on insert.
     */
    private static final String INSERT = "INSERT INTO " + Migrations.table("container")
            + " (time, user_id, world_id, x, y, z, action, holder_mat, mat, amount, item_data_id, flags)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";

    /**
     * Users and worlds are inner joins, so rows missing either are dropped. The holder and item
     * materials are left joins, giving nulls that read turns into empty strings.
     */
    private static final String FROM = " FROM " + Migrations.table("container") + " b"
            + " JOIN " + Migrations.table("users") + " u ON u.id = b.user_id"
            + " JOIN " + Migrations.table("worlds") + " w ON w.id = b.world_id"
            + " LEFT JOIN " + Migrations.table("materials") + " hm ON hm.id = b.holder_mat"
            + " LEFT JOIN " + Migrations.table("materials") + " im ON im.id = b.mat";

    /**
     * These are fourteen columns. Each variant below adds a fifteenth, so read can use column 15
     * in both cases.
     */
    private static final String COLUMNS = "SELECT b.id, b.time, u.name, u.is_player, b.action, w.name,"
            + " b.x, b.y, b.z, hm.name, im.name, b.amount, b.item_data_id, b.flags";

    /**
     * Here column 15 is a literal NULL, so read gets null payload bytes without joining item_data.
     * SELECT_WITH_DATA joins item_data to fill that column.
     */
    static final String SELECT = COLUMNS + ", NULL" + FROM;
    static final String SELECT_WITH_DATA = COLUMNS + ", d.data" + FROM
            + " LEFT JOIN " + Migrations.table("item_data") + " d ON d.id = b.item_data_id";

    private final ItemDataStore itemDataStore;

    public ContainerStore() {
        this(new ItemDataStore());
    }

    /**
     * This package-private constructor lets a different ItemDataStore be supplied. The public one
     * creates its own.
     */
    ContainerStore(ItemDataStore itemDataStore) {
        this.itemDataStore = itemDataStore;
    }

    /**
     * An empty list returns before any lookup or interning.
     */
    public void insert(Connection c, IdCache ids, List<ContainerRecord> rows) throws SQLException {
        if (rows.isEmpty()) {
            return;
        }
        // Resolve lookup ids and intern item payloads before the transaction below.
        int[][] resolved = new int[rows.size()][];
        // Holds the interned payload id for each row, with 0 meaning the row has no payload.
        long[] itemData = new long[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            ContainerRecord r = rows.get(i);
            resolved[i] = new int[] {
                ids.user(c, r.actor(), r.time()), ids.world(c, r.world()),
                ids.material(c, r.holderMaterial()), ids.material(c, r.material()),
            };
            // A null payload maps to 0, which insert writes as SQL NULL. Interning is keyed
            // together with the item's material id, resolved[i][3]. It runs outside this store's
            // transaction; inside the writer's batch transaction a rollback removes them too.
            itemData[i] = r.itemData() == null ? 0L : itemDataStore.intern(c, r.itemData(), resolved[i][3]);
        }
        Database.transaction(c, tx -> {
            try (PreparedStatement ps = tx.prepareStatement(INSERT)) {
                for (int j = 0; j < rows.size(); j++) {
                    ContainerRecord row = rows.get(j);
                    int[] id = resolved[j];
                    ps.setInt(1, row.time());
                    ps.setInt(2, id[0]);
                    ps.setInt(3, id[1]);
                    ps.setInt(4, row.x());
                    ps.setInt(5, row.y());
                    ps.setInt(6, row.z());
                    ps.setInt(7, row.action().id());
                    ps.setInt(8, id[2]);
                    ps.setInt(9, id[3]);
                    ps.setInt(10, row.amount());
                    // This checks for the 0 sentinel set above, so a row without a payload stores
                    // NULL in item_data_id.
                    if (itemData[j] == 0L) {
                        ps.setNull(11, java.sql.Types.BIGINT);
                    } else {
                        ps.setLong(11, itemData[j]);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        });
    }

    /**
     * Stops after max rows. Because rs.next() runs before the size check, the cursor ends one row
     * past the last row read.
     */
    static List<ContainerEntry> read(ResultSet rs, int max) throws SQLException {
        List<ContainerEntry> out = new ArrayList<>();
        while (rs.next() && out.size() < max) {
            // An action id with no matching Action is read as DEPOSIT.
            Action action = Action.byId(rs.getInt(5)).orElse(Action.DEPOSIT);
            String holder = rs.getString(10);
            String mat = rs.getString(11);
            // Under JDBC a SQL NULL reads as 0 here, so hasData is false exactly when item_data_id
            // is NULL or 0.
            long dataId = rs.getLong(13);
            out.add(new ContainerEntry(
                    rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getInt(4) != 0, action, rs.getString(6),
                    rs.getInt(7), rs.getInt(8), rs.getInt(9),
                    holder == null ? "" : holder, mat == null ? "" : mat,
                    rs.getInt(12), dataId != 0L, rs.getBytes(15), (rs.getInt(14) & 1) != 0));
        }
        return out;
    }

    /**
     * Container rows recorded for a rollback, with item data, ordered by time then id.
     * The ids are queried in chunks of 500.
     */
    public List<ContainerEntry> rowsOf(Connection c, long rollbackId) throws SQLException {
        List<Long> ids = new ArrayList<>();
        // This step only collects the linked container ids. The rows themselves are loaded below.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT container_id FROM " + Migrations.table("rollback_crows") + " WHERE rollback_id = ?")) {
            ps.setLong(1, rollbackId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        }
        List<ContainerEntry> rows = new ArrayList<>(ids.size());
        // If no ids are found, no query runs and an empty list is returned. 1203 ids would run as
        // chunks of 500, 500 and 203.
        for (int from = 0; from < ids.size(); from += 500) {
            List<Long> part = ids.subList(from, Math.min(ids.size(), from + 500));
            String in = "?" + ", ?".repeat(part.size() - 1);
            try (PreparedStatement ps = c.prepareStatement(SELECT_WITH_DATA + " WHERE b.id IN (" + in + ")")) {
                for (int i = 0; i < part.size(); i++) {
                    ps.setLong(i + 1, part.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    // Integer.MAX_VALUE is passed so that read does not cap the rows of a chunk.
                    rows.addAll(read(rs, Integer.MAX_VALUE));
                }
            }
        }
        // Rows arrive in no set order within or across chunks, so this gives one order: by time,
        // with ties broken by id.
        rows.sort(Comparator.comparingInt(ContainerEntry::time).thenComparingLong(ContainerEntry::id));
        return rows;
    }
}
