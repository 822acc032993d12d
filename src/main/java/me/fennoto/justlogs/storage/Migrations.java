package me.fennoto.justlogs.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.fennoto.justlogs.model.Action;

/**
 * Versioned schema for both dialects. Every DDL string is a template rendered per dialect (see
 * {@link #render}); a statement may be SQLite-only / MariaDB-only via a `@sqlite:` / `@mariadb:` prefix (the
 * statement is dropped for the other dialect). All tables carry the `jl_` prefix ({@code {P}} in templates).
 *
 * <p>Templating tokens:
 * <ul>
 *   <li>{@code {U8}/{U16}/{U32}/{U64}} — unsigned ints (MariaDB UNSIGNED; SQLite INTEGER)</li>
 *   <li>{@code {I16}} — signed small int (MariaDB SMALLINT; SQLite INTEGER)</li>
 *   <li>{@code {ID}} — auto-increment primary key for dimension tables</li>
 *   <li>{@code {ROWID}} — 64-bit auto-increment primary key for big log tables ({@code id})</li>
 *   <li>{@code {BLOB}/{MBLOB}} — LONGBLOB / MEDIUMBLOB on MariaDB, BLOB on SQLite</li>
 *   <li>{@code {HASH20}/{HASH32}} — BINARY(20) / BINARY(32) on MariaDB, BLOB on SQLite</li>
 *   <li>{@code {TBL}} — table options: InnoDB on MariaDB, nothing on SQLite</li>
 *   <li>{@code {TBL_DYN}} — as {@code {TBL}} plus ROW_FORMAT=DYNAMIC</li>
 *   <li>{@code {TBL_NOROWID}} — {@code WITHOUT ROWID} on SQLite (natural-key tables), InnoDB on MariaDB</li>
 * </ul>
 * Versioning is plain integers via the {@code jl_schema} table.
 *
 * <p>A released version is never edited: already-migrated databases never re-apply it, so any change adds a
 * new version.
 */
public final class Migrations {
    /**
     * Changing this renames every table, so an existing database would look unmigrated and start
     * again from version 1 under the new names.
     */
    public static final String PREFIX = "jl_";
    /** Columns shared by every positioned table. */
    private static final String POS = "world_id {U16} NOT NULL, x INT NOT NULL, y {I16} NOT NULL, z INT NOT NULL";

    private Migrations() {
    }

    /** Resolve a logical table name to its prefixed name. */
    public static String table(String name) {
        return PREFIX + name;
    }

    /** A schema version's DDL templates, and whether the actions catalogue is synced after them. */
    record Version(List<String> sql, boolean syncActions) {
    }

    /**
     * Version n lives at index n-1 and its number is stored in jl_schema, so entries may only be
     * appended. Reordering or removing one shifts every later version number.
     */
    private static final List<Version> VERSIONS = List.of(v1(), v2(), v3(), v4(), v5());

    /** v1 = the initial schema; the actions catalogue is filled by {@link #syncActions}. */
    private static Version v1() {
        List<String> s = new ArrayList<>();
        s.add("CREATE TABLE {P}meta (k VARCHAR(32) NOT NULL PRIMARY KEY, v VARCHAR(255) NOT NULL)");
        s.add("CREATE TABLE {P}users (id {ID}, ident VARCHAR(36) NOT NULL, name VARCHAR(48) NOT NULL, is_player {U8} NOT NULL DEFAULT 1, first_seen {U32} NOT NULL){TBL}");
        s.add("CREATE UNIQUE INDEX {P}users_ident ON {P}users (ident)");
        s.add("CREATE INDEX {P}users_name ON {P}users (name)");
        s.add("CREATE TABLE {P}user_names (user_id {U32} NOT NULL, since {U32} NOT NULL, name VARCHAR(48) NOT NULL, PRIMARY KEY (user_id, since)){TBL}");
        s.add("CREATE INDEX {P}user_names_name ON {P}user_names (name)");
        s.add("CREATE TABLE {P}worlds (id {ID}, server VARCHAR(32) NOT NULL DEFAULT '', name VARCHAR(128) NOT NULL){TBL}");
        s.add("CREATE UNIQUE INDEX {P}worlds_name ON {P}worlds (server, name)");
        s.add("CREATE TABLE {P}materials (id {ID}, name VARCHAR(128) NOT NULL){TBL}");
        s.add("CREATE UNIQUE INDEX {P}materials_name ON {P}materials (name)");
        s.add("CREATE TABLE {P}blockdata (id {ID}, data VARCHAR(512) NOT NULL){TBL}");
        s.add("CREATE UNIQUE INDEX {P}blockdata_data ON {P}blockdata (data)");
        s.add("CREATE TABLE {P}entities (id {ID}, name VARCHAR(128) NOT NULL){TBL}");
        s.add("CREATE UNIQUE INDEX {P}entities_name ON {P}entities (name)");
        // The id is a plain {U8}, not {ID}, because syncActions writes these rows using each
        // Action's own id. Those ids must fit 0 to 255 on MariaDB.
        s.add("CREATE TABLE {P}actions (id {U8} NOT NULL PRIMARY KEY, name VARCHAR(32) NOT NULL, category VARCHAR(16) NOT NULL){TBL}");
        s.add("CREATE UNIQUE INDEX {P}actions_name ON {P}actions (name)");
        s.add("CREATE TABLE {P}block (id {ROWID}, time {U32} NOT NULL, user_id {U32} NOT NULL, world_id {U16} NOT NULL, x INT NOT NULL, y {I16} NOT NULL, z INT NOT NULL, action {U8} NOT NULL, old_mat {U16} NOT NULL DEFAULT 0, old_data {U32} NOT NULL DEFAULT 0, new_mat {U16} NOT NULL DEFAULT 0, new_data {U32} NOT NULL DEFAULT 0, flags {U8} NOT NULL DEFAULT 0){TBL_DYN}");
        s.add("CREATE INDEX {P}block_pos ON {P}block (world_id, x, z, y, time)");
        s.add("CREATE INDEX {P}block_user ON {P}block (user_id, time)");
        s.add("CREATE INDEX {P}block_time ON {P}block (time)");
        // Keyed by the owning block row's id. Purger deletes rows here whose block_id no longer
        // exists in block.
        s.add("CREATE TABLE {P}block_nbt (block_id {U64} NOT NULL PRIMARY KEY, old_nbt {MBLOB} NULL, new_nbt {MBLOB} NULL){TBL_DYN}");
        s.add("CREATE TABLE {P}sign (id {ROWID}, time {U32} NOT NULL, user_id {U32} NOT NULL, world_id {U16} NOT NULL, x INT NOT NULL, y {I16} NOT NULL, z INT NOT NULL, action {U8} NOT NULL, side {U8} NOT NULL DEFAULT 0, color {U8} NOT NULL DEFAULT 0, flags {U8} NOT NULL DEFAULT 0, old_text TEXT NULL, new_text TEXT NULL){TBL}");
        s.add("CREATE INDEX {P}sign_pos ON {P}sign (world_id, x, z, y, time)");
        s.add("CREATE INDEX {P}sign_user ON {P}sign (user_id, time)");
        s.add("CREATE INDEX {P}sign_time ON {P}sign (time)");
        // One row per distinct hash; the unique index rejects a second insert of the same hash.
        s.add("CREATE TABLE {P}item_data (id {ID}, hash {HASH20} NOT NULL, mat {U16} NOT NULL, data {MBLOB} NOT NULL){TBL_DYN}");
        s.add("CREATE UNIQUE INDEX {P}item_data_hash ON {P}item_data (hash)");
        s.add("CREATE TABLE {P}container (id {ROWID}, time {U32} NOT NULL, user_id {U32} NOT NULL, world_id {U16} NOT NULL, x INT NOT NULL, y {I16} NOT NULL, z INT NOT NULL, action {U8} NOT NULL, holder_mat {U16} NOT NULL, mat {U16} NOT NULL, amount INT NOT NULL, item_data_id {U32} NULL, flags {U8} NOT NULL DEFAULT 0){TBL}");
        s.add("CREATE INDEX {P}container_pos ON {P}container (world_id, x, z, y, time)");
        s.add("CREATE INDEX {P}container_user ON {P}container (user_id, time)");
        s.add("CREATE INDEX {P}container_mat ON {P}container (mat, time)");
        s.add("CREATE INDEX {P}container_time ON {P}container (time)");
        s.add("CREATE TABLE {P}item (id {ROWID}, time {U32} NOT NULL, user_id {U32} NOT NULL, world_id {U16} NOT NULL, x INT NOT NULL, y {I16} NOT NULL, z INT NOT NULL, action {U8} NOT NULL, mat {U16} NOT NULL, amount INT NOT NULL, item_data_id {U32} NULL, flags {U8} NOT NULL DEFAULT 0){TBL}");
        s.add("CREATE INDEX {P}item_pos ON {P}item (world_id, x, z, y, time)");
        s.add("CREATE INDEX {P}item_user ON {P}item (user_id, time)");
        s.add("CREATE INDEX {P}item_mat ON {P}item (mat, time)");
        s.add("CREATE INDEX {P}item_time ON {P}item (time)");
        s.add("CREATE TABLE {P}entity_data (id {ID}, data {MBLOB} NOT NULL){TBL_DYN}");
        s.add("CREATE TABLE {P}entity (id {ROWID}, time {U32} NOT NULL, user_id {U32} NOT NULL, world_id {U16} NOT NULL, x INT NOT NULL, y {I16} NOT NULL, z INT NOT NULL, action {U8} NOT NULL, entity_id {U16} NOT NULL, victim_user_id {U32} NULL, cause {U8} NOT NULL DEFAULT 0, name VARCHAR(96) NULL, detail VARCHAR(255) NULL, entity_data_id {U32} NULL, flags {U8} NOT NULL DEFAULT 0){TBL}");
        s.add("CREATE INDEX {P}entity_pos ON {P}entity (world_id, x, z, y, time)");
        s.add("CREATE INDEX {P}entity_user ON {P}entity (user_id, time)");
        s.add("CREATE INDEX {P}entity_victim ON {P}entity (victim_user_id, time)");
        s.add("CREATE INDEX {P}entity_time ON {P}entity (time)");
        s.add("CREATE TABLE {P}interact (id {ROWID}, time {U32} NOT NULL, user_id {U32} NOT NULL, world_id {U16} NOT NULL, x INT NOT NULL, y {I16} NOT NULL, z INT NOT NULL, action {U8} NOT NULL, mat {U16} NOT NULL){TBL}");
        s.add("CREATE INDEX {P}interact_pos ON {P}interact (world_id, x, z, y, time)");
        s.add("CREATE INDEX {P}interact_user ON {P}interact (user_id, time)");
        s.add("CREATE INDEX {P}interact_time ON {P}interact (time)");
        s.add("CREATE TABLE {P}chat (id {ROWID}, time {U32} NOT NULL, user_id {U32} NOT NULL, world_id {U16} NOT NULL, x INT NOT NULL, y {I16} NOT NULL, z INT NOT NULL, message TEXT NOT NULL){TBL}");
        s.add("CREATE INDEX {P}chat_user ON {P}chat (user_id, time)");
        s.add("CREATE INDEX {P}chat_time ON {P}chat (time)");
        // SQLite gets no full-text index on chat, because this statement is dropped when rendered
        // for it.
        s.add("@mariadb:CREATE FULLTEXT INDEX {P}chat_ft ON {P}chat (message)");
        s.add("CREATE TABLE {P}command (id {ROWID}, time {U32} NOT NULL, user_id {U32} NOT NULL, world_id {U16} NOT NULL, x INT NOT NULL, y {I16} NOT NULL, z INT NOT NULL, message TEXT NOT NULL){TBL}");
        s.add("CREATE INDEX {P}command_user ON {P}command (user_id, time)");
        s.add("CREATE INDEX {P}command_time ON {P}command (time)");
        s.add("@mariadb:CREATE FULLTEXT INDEX {P}command_ft ON {P}command (message)");
        s.add("CREATE TABLE {P}session (id {ROWID}, time {U32} NOT NULL, user_id {U32} NOT NULL, world_id {U16} NOT NULL, x INT NOT NULL, y {I16} NOT NULL, z INT NOT NULL, action {U8} NOT NULL, ip_hash VARCHAR(43) NULL, ip VARCHAR(45) NULL){TBL}");
        s.add("CREATE INDEX {P}session_user ON {P}session (user_id, time)");
        s.add("CREATE INDEX {P}session_ip ON {P}session (ip_hash)");
        s.add("CREATE INDEX {P}session_time ON {P}session (time)");
        // This table has a natural composite key, so on SQLite it is WITHOUT ROWID and the key
        // itself is the storage order.
        s.add("CREATE TABLE {P}chunk_activity (world_id {U16} NOT NULL, cx INT NOT NULL, cz INT NOT NULL, day {U32} NOT NULL, grp {U8} NOT NULL, cnt {U32} NOT NULL, PRIMARY KEY (world_id, cx, cz, day, grp)){TBL_NOROWID}");
        s.add("CREATE INDEX {P}chunk_activity_day ON {P}chunk_activity (world_id, day)");
        s.add("CREATE TABLE {P}rollbacks (id {ID}, time {U32} NOT NULL, user_id {U32} NOT NULL, source {U8} NOT NULL, kind {U8} NOT NULL, status {U8} NOT NULL, query TEXT NOT NULL, bounds VARCHAR(512) NOT NULL, blocks {U32} NOT NULL DEFAULT 0, items {U32} NOT NULL DEFAULT 0, entities {U32} NOT NULL DEFAULT 0, chunks {U32} NOT NULL DEFAULT 0, duration_ms {U32} NOT NULL DEFAULT 0, undo_of {U32} NULL){TBL}");
        s.add("CREATE INDEX {P}rollbacks_time ON {P}rollbacks (time)");
        s.add("CREATE INDEX {P}rollbacks_user ON {P}rollbacks (user_id, time)");
        s.add("CREATE TABLE {P}audit (id {ID}, time {U32} NOT NULL, user_id {U32} NULL, source {U8} NOT NULL, ip_hash VARCHAR(43) NULL, action VARCHAR(32) NOT NULL, detail TEXT NULL){TBL}");
        s.add("CREATE INDEX {P}audit_time ON {P}audit (time)");
        s.add("CREATE INDEX {P}audit_user ON {P}audit (user_id, time)");
        s.add("CREATE TABLE {P}web_sessions (id {ID}, token_hash {HASH32} NOT NULL, user_id {U32} NOT NULL, perms {U32} NOT NULL, created {U32} NOT NULL, expires {U32} NOT NULL, last_seen {U32} NOT NULL, ip_hash VARCHAR(43) NULL, user_agent VARCHAR(160) NULL, revoked {U8} NOT NULL DEFAULT 0){TBL}");
        s.add("CREATE UNIQUE INDEX {P}web_sessions_token ON {P}web_sessions (token_hash)");
        s.add("CREATE INDEX {P}web_sessions_user ON {P}web_sessions (user_id)");
        // syncActions is true so the actions table created above is filled in the same transaction
        // as this version.
        return new Version(List.copyOf(s), true);
    }

    /** v2 = link from a rollback to the block rows it touched. */
    private static Version v2() {
        List<String> s = new ArrayList<>();
        // The composite primary key allows each rollback/block pair only once; linking the same
        // row twice fails.
        s.add("CREATE TABLE {P}rollback_rows (rollback_id {U32} NOT NULL, block_id {U64} NOT NULL, PRIMARY KEY (rollback_id, block_id)){TBL_NOROWID}");
        return new Version(List.copyOf(s), false);
    }

    /** v3 = link from a rollback to the container rows it touched, same shape as v2. */
    private static Version v3() {
        List<String> s = new ArrayList<>();
        s.add("CREATE TABLE {P}rollback_crows (rollback_id {U32} NOT NULL, container_id {U64} NOT NULL, PRIMARY KEY (rollback_id, container_id)){TBL_NOROWID}");
        return new Version(List.copyOf(s), false);
    }

    /**
     * v4 = the SQLite keyword index: FTS5 trigram tables over chat, command and sign, kept in step
     * by triggers. Every statement is @sqlite:, so MariaDB only records the version.
     */
    private static Version v4() {
        return new Version(KeywordSearch.sqliteMigrationStatements(), false);
    }

    /**
     * v5 = the receipts of written batches that BatchWriter keeps in spool_applied, and the link
     * from a rollback to the rows of other categories (signs) that RollbackStore keeps.
     */
    private static Version v5() {
        return new Version(List.of(
                "CREATE TABLE {P}spool_applied (segment VARCHAR(128) NOT NULL PRIMARY KEY){TBL}",
                "CREATE TABLE {P}rollback_extra_rows (rollback_id {U32} NOT NULL, row_id {U64} NOT NULL, category VARCHAR(16) NOT NULL, PRIMARY KEY (rollback_id, category, row_id)){TBL_NOROWID}"),
                false);
    }

    /**
     * This holds only because versions are numbered 1..size with no gaps.
     */
    public static int latestVersion() {
        return VERSIONS.size();
    }

    /** Run all migrations newer than {@code jl_schema} and return the resulting version. Idempotent. */
    public static int migrate(Database db) throws SQLException {
        return migrate(db, VERSIONS.size());
    }

    /**
     * Apply migrations up to (and including) {@code target}, each in its own transaction. Idempotent up
     * to {@code target}; never downgrades ({@code min}(target, latest)).
     */
    public static int migrate(Database db, int target) throws SQLException {
        return db.call(c -> {
            ensureVersionTable(c);
            int current = currentVersion(c);
            // Starts after the stored maximum. When target is at or below it, the loop runs zero
            // times, and a target above the list size is capped.
            for (int v = current + 1; v <= Math.min(target, VERSIONS.size()); v++) {
                // Effectively final copy of v, so the lambda below can capture it.
                int version = v;
                Database.transaction(c, tx -> {
                    // Converts the 1-based version to a 0-based index: version 2 reads
                    // VERSIONS.get(1).
                    Version def = VERSIONS.get(version - 1);
                    for (String sql : def.sql()) {
                        String rendered = render(sql, db.dialect());
                        if (rendered.isEmpty()) {
                            continue; // a @dialect:-gated statement that doesn't apply to this server
                        }
                        try (Statement st = tx.createStatement()) {
                            st.execute(rendered);
                        } catch (SQLException e) {
                            // MariaDB commits each DDL statement at once, so a version that failed
                            // part way left its earlier tables (1050) and indexes (1061) behind, and
                            // the retry finds them already there.
                            if (db.dialect() != DbConfig.Dialect.MARIADB
                                    || (e.getErrorCode() != 1050 && e.getErrorCode() != 1061)) {
                                throw e;
                            }
                        }
                    }
                    // Runs after the DDL because it reads from and inserts into the actions table
                    // that v1 creates.
                    if (def.syncActions()) {
                        syncActions(tx);
                    }
                    // The version row is written last, in the same transaction. A statement that
                    // throws leaves it unwritten, and the next run tries this version again.
                    try (PreparedStatement ps = tx.prepareStatement(
                            "INSERT INTO " + table("schema") + " (version) VALUES (?)")) {
                        ps.setInt(1, version);
                        ps.executeUpdate();
                    }
                    return null;
                });
            }
            // Re-read instead of returning the target, so a call with a target below the stored
            // version reports the stored one. For example, stored 3 with target 1 returns 3.
            return currentVersion(c);
        });
    }

    /**
     * Render migration #version's DDL statements for a dialect (tokens substituted, statements gated to the
     * other dialect dropped).
     */
    static List<String> rendered(int version, DbConfig.Dialect dialect) {
        // version is 1-based; 0 or a value above latestVersion() throws from List.get.
        return VERSIONS.get(version - 1).sql().stream()
            .map(sql -> render(sql, dialect))
            .filter(s -> !s.isEmpty())
            .toList();
    }

    /** Insert only actions whose id is not already present — idempotent, so it survives partial failures. */
    private static void syncActions(Connection c) throws SQLException {
        // Only ids are compared. An Action whose name or category changed under an existing id is
        // not updated. A new id that reuses an existing name fails on the unique actions_name
        // index.
        Set<Integer> present = new HashSet<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT id FROM " + table("actions"))) {
            while (rs.next()) {
                present.add(rs.getInt(1));
            }
        }
        try (PreparedStatement ps = c.prepareStatement(
            "INSERT INTO " + table("actions") + " (id, name, category) VALUES (?, ?, ?)")) {
            for (Action a : Action.values()) {
                if (!present.contains(a.id())) {
                    ps.setInt(1, a.id());
                    ps.setString(2, a.key());
                    // Locale.ROOT keeps the lowercase form independent of the default locale; the
                    // result must fit VARCHAR(16).
                    ps.setString(3, a.category().name().toLowerCase(Locale.ROOT));
                    ps.addBatch();
                }
            }
            ps.executeBatch();
        }
    }

    private static void ensureVersionTable(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            // IF NOT EXISTS lets this run on every call, before the version is read.
            st.execute("CREATE TABLE IF NOT EXISTS " + table("schema") + " (version INT NOT NULL PRIMARY KEY)");
        }
    }

    private static int currentVersion(Connection c) throws SQLException {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(version) FROM " + table("schema"))) {
            // MAX over an empty table still returns one row holding NULL, which getInt reads as 0.
            // A fresh database is therefore version 0 and starts at v1.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** Substitute tokens for the dialect, and drop statements gated to the other dialect (returns "" to skip). */
    static String render(String sql, DbConfig.Dialect dialect) {
        // Only one gate prefix is recognised, and only at the very start. A statement gated to the
        // other dialect returns "" before any token is substituted.
        String s = sql;
        // Dialect gating: a statement may start with @mariadb: or @sqlite: — kept only on that dialect.
        if (s.startsWith("@mariadb:")) {
            if (dialect != DbConfig.Dialect.MARIADB) {
                return "";
            }
            s = s.substring("@mariadb:".length());
        } else if (s.startsWith("@sqlite:")) {
            if (dialect != DbConfig.Dialect.SQLITE) {
                return "";
            }
            s = s.substring("@sqlite:".length());
        }
        s = s.replace("{P}", PREFIX);
        boolean sqlite = dialect == DbConfig.Dialect.SQLITE;
        // On SQLite, {ID} uses AUTOINCREMENT, so ids of deleted rows are never handed out again.
        // {ROWID} is a plain rowid alias, which may reuse the highest id once that row is deleted.
        // SQLite does not enforce the unsigned widths; they only bound values on MariaDB, e.g.
        // {U16} caps world_id at 65535.
        return s.replace("{ID}", sqlite ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "INT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY")
            .replace("{ROWID}", sqlite ? "INTEGER PRIMARY KEY" : "BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY")
            .replace("{U8}", sqlite ? "INTEGER" : "TINYINT UNSIGNED")
            .replace("{U16}", sqlite ? "INTEGER" : "SMALLINT UNSIGNED")
            .replace("{U32}", sqlite ? "INTEGER" : "INT UNSIGNED")
            .replace("{U64}", sqlite ? "INTEGER" : "BIGINT UNSIGNED")
            .replace("{I16}", sqlite ? "INTEGER" : "SMALLINT")
            .replace("{BLOB}", sqlite ? "BLOB" : "LONGBLOB")
            .replace("{MBLOB}", sqlite ? "BLOB" : "MEDIUMBLOB")
            // Fixed-size hashes, BINARY so they compare as raw bytes.
            .replace("{HASH20}", sqlite ? "BLOB" : "BINARY(20)")
            .replace("{HASH32}", sqlite ? "BLOB" : "BINARY(32)")
            .replace("{TBL_DYN}", sqlite ? "" : " ENGINE=InnoDB ROW_FORMAT=DYNAMIC")
            .replace("{TBL_NOROWID}", sqlite ? " WITHOUT ROWID" : " ENGINE=InnoDB")
            .replace("{TBL}", sqlite ? "" : " ENGINE=InnoDB");
    }
}
