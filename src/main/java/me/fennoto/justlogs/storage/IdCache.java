/*
 * Maps the names and state strings that events carry to small integer ids for one server and one
 * SQL dialect, keeping every resolved id in concurrent in-memory maps. Each resolve method checks
 * its map first. On a miss it runs an insert-ignore followed by a SELECT, so a value already
 * stored by an earlier run or another writer is reused rather than duplicated. Users are keyed by
 * identity and also carry a last-known name, so a player seen under a new name gets the users row
 * updated and a history row in user_names. The find methods only read, answering queries without
 * creating rows.
 */
package me.fennoto.justlogs.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.fennoto.justlogs.model.Actor;

/**
 * Interns users, materials, block data, entities and worlds into small integer ids so event
 * tables only ever store INT foreign keys.
 *
 * Resolved ids are kept in memory so repeated lookups need no database round-trip.
 */
public final class IdCache {

    /**
     * Chooses the insert-ignore syntax and decides whether name searches add COLLATE NOCASE.
     */
    private final DbConfig.Dialect dialect;
    /**
     * Worlds are stored per server, and this value scopes every world insert and lookup, which is
     * why the worlds map can be keyed by name alone.
     */
    private final String server;

    private final Map<String, Integer> users = new ConcurrentHashMap<>();     // by Actor.ident()
    /**
     * Holds the name last written for each user id, and every player lookup compares against it to
     * detect a rename.
     */
    private final Map<Integer, String> userNames = new ConcurrentHashMap<>(); // id -> last-known name (rename detection)
    private final Map<String, Integer> worlds = new ConcurrentHashMap<>();
    private final Map<String, Integer> materials = new ConcurrentHashMap<>();
    private final Map<String, Integer> blockData = new ConcurrentHashMap<>();
    private final Map<String, Integer> entities = new ConcurrentHashMap<>();

    public IdCache(DbConfig.Dialect dialect, String server) {
        this.dialect = dialect;
        this.server = server;
    }

    /** A new cache for the same dialect and server, holding no ids yet. */
    public IdCache emptyCopy() {
        // The copy starts with empty maps, so its first lookups all go to the database.
        return new IdCache(dialect, server);
    }

    /** Load the already-known materials, entities and this server's worlds into memory. */
    public void preload(Connection c) throws SQLException {
        // Materials and entities are loaded in full, but worlds only for this server; block data
        // and users are not preloaded and fill in on first use.
        try (Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT id, name FROM " + Migrations.table("materials"))) {
                while (rs.next()) materials.put(rs.getString(2), rs.getInt(1));
            }
            try (ResultSet rs = st.executeQuery("SELECT id, name FROM " + Migrations.table("entities"))) {
                while (rs.next()) entities.put(rs.getString(2), rs.getInt(1));
            }
        }
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, name FROM " + Migrations.table("worlds") + " WHERE server = ?")) {
            ps.setString(1, server);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) worlds.put(rs.getString(2), rs.getInt(1));
            }
        }
    }

    /** Resolve a material name to its dictionary id, interning it on first sight. '' (no data) is 0. */
    public int material(Connection c, String key) throws SQLException {
        // The empty string never reaches the database and 0 stands for no material. Example: ""
        // gives 0, while "stone" seen for the first time is interned and cached, and later calls
        // return the same id from memory.
        if (key.isEmpty()) return 0;
        Integer cached = materials.get(key);
        if (cached != null) return cached;
        int id = intern(c, "materials", "name", key);
        materials.put(key, id);
        return id;
    }

    /** Resolve a block-data state string to its dictionary id, interning it on first sight. '' (no data) is 0. */
    public int blockData(Connection c, String data) throws SQLException {
        if (data.isEmpty()) return 0;
        Integer cached = blockData.get(data);
        if (cached != null) return cached;
        int id = intern(c, "blockdata", "data", data);
        blockData.put(data, id);
        return id;
    }

    /** Resolve an entity type ('zombie') to its dictionary id, interning on first sight. '' (no data) is 0. */
    public int entity(Connection c, String key) throws SQLException {
        if (key.isEmpty()) return 0;
        Integer cached = entities.get(key);
        if (cached != null) return cached;
        int id = intern(c, "entities", "name", key);
        entities.put(key, id);
        return id;
    }

    /** Resolve a world name to its dictionary id, interning it on first sight. */
    public int world(Connection c, String name) throws SQLException {
        // Unlike the other resolvers this has no empty-string shortcut, so every name, ""
        // included, gets a worlds row.
        Integer cached = worlds.get(name);
        if (cached != null) return cached;

        String table = Migrations.table("worlds");
        // The insert is ignored when the database rejects this server and name as a duplicate, and
        // the SELECT below then reads whichever row exists, new or old.
        try (PreparedStatement ps = c.prepareStatement(
                insertIgnore(table, "server, name", "?, ?"))) {
            ps.setString(1, server);
            ps.setString(2, name);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id FROM " + table + " WHERE server = ? AND name = ?")) {
            ps.setString(1, server);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                int id = rs.getInt(1);
                worlds.put(name, id);
                return id;
            }
        }
    }

    /** Resolve an actor to its user id, creating the row on first sight. */
    public int user(Connection c, Actor actor, int now) throws SQLException {
        // On a cache hit only players are checked for a rename; non-player actors keep whatever
        // name was stored first. Example: id 7 cached with last name "Alex" and a player now named
        // "Sam" leads to an UPDATE to "Sam" and a user_names row (7, now, "Sam").
        Integer cached = users.get(actor.ident());
        if (cached != null) {
            if (actor.player() && !actor.name().equals(userNames.get(cached))) {
                renameUser(c, cached, actor.name(), now);
            }
            return cached;
        }

        String table = Migrations.table("users");
        try (PreparedStatement ps = c.prepareStatement(
                insertIgnore(table, "ident, name, is_player, first_seen", "?, ?, ?, ?"))) {
            ps.setString(1, actor.ident());
            ps.setString(2, actor.name());
            ps.setInt(3, actor.player() ? 1 : 0);
            ps.setInt(4, now);
            ps.executeUpdate();
        }

        int id;
        String storedName;
        // Reads the stored name along with the id because the row may predate this cache and hold
        // an older name.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, name FROM " + table + " WHERE ident = ?")) {
            ps.setString(1, actor.ident());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                id = rs.getInt(1);
                storedName = rs.getString(2);
            }
        }
        users.put(actor.ident(), id);
        userNames.put(id, storedName);
        // A player first seen by this cache always has a history insert attempted at now, either
        // through a rename or as a record of the unchanged name.
        if (actor.player()) {
            if (!actor.name().equals(storedName)) {
                renameUser(c, id, actor.name(), now);
            } else {
                recordName(c, id, actor.name(), now);
            }
        }
        return id;
    }

    /**
     * The UPDATE and history insert run before the in-memory name changes, so if either throws,
     * the cache still holds the old name and the next lookup tries the rename again.
     */
    private void renameUser(Connection c, int id, String name, int now) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE " + Migrations.table("users") + " SET name = ? WHERE id = ?")) {
            ps.setString(1, name);
            ps.setInt(2, id);
            ps.executeUpdate();
        }
        recordName(c, id, name, now);
        userNames.put(id, name);
    }

    private void recordName(Connection c, int id, String name, int now) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                insertIgnore(Migrations.table("user_names"), "user_id, since, name", "?, ?, ?"))) {
            ps.setInt(1, id);
            ps.setInt(2, now);
            ps.setString(3, name);
            ps.executeUpdate();
        }
    }

    /** All user ids whose current name matches any of the given names (case-insensitive when SQLite). */
    public List<Integer> findUsers(Connection c, List<String> names) throws SQLException {
        String table = Migrations.table("users");
        // Only SQLite gets an explicit COLLATE NOCASE; other dialects compare using the column's
        // own collation.
        String sql = "SELECT id FROM " + table + " WHERE name = ?" +
                (dialect == DbConfig.Dialect.SQLITE ? " COLLATE NOCASE" : "");

        List<Integer> out = new ArrayList<>();
        // One prepared statement is reused for every name, and ids are appended in name order. A
        // name matching several users adds all of them, so repeated names give duplicate ids.
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (String n : names) {
                ps.setString(1, n);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.add(rs.getInt(1));
                }
            }
        }
        return out;
    }

    /** Dictionary ids for the given material names (unknown names are simply absent). */
    public List<Integer> findMaterials(Connection c, List<String> keys) throws SQLException {
        return findDictionary(c, "materials", materials, keys);
    }

    /** Dictionary ids for the given entity types (unknown types are simply absent). */
    public List<Integer> findEntities(Connection c, List<String> keys) throws SQLException {
        return findDictionary(c, "entities", entities, keys);
    }

    private List<Integer> findDictionary(Connection c, String tableName, Map<String, Integer> cache,
                                         List<String> keys) throws SQLException {
        List<Integer> out = new ArrayList<>();
        for (String k : keys) {
            // Keys are looked up lower-cased, and the cache answers only when every key hits.
            // Example: with ["Stone", "dirt"] both cached, two ids come back with no query; if
            // "dirt" is missing, the list is cleared and both names are queried again.
            Integer cached = cache.get(k.toLowerCase(Locale.ROOT));
            if (cached != null) out.add(cached);
        }
        if (out.size() == keys.size()) return out;   // all cached

        out.clear();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id FROM " + Migrations.table(tableName) + " WHERE name = ?")) {
            for (String k : keys) {
                ps.setString(1, k.toLowerCase(Locale.ROOT));
                try (ResultSet rs = ps.executeQuery()) {
                    // A name with no row adds nothing, so the result can be shorter than keys and
                    // its positions need not line up with the input.
                    if (rs.next()) out.add(rs.getInt(1));
                }
            }
        }
        return out;
    }

    /** The dictionary id for a world name, or -1 if unknown. */
    public int findWorld(Connection c, String name) throws SQLException {
        // Lookup only: an unknown world is not created and misses are not cached, so each lookup
        // of an unknown name queries again.
        Integer cached = worlds.get(name);
        if (cached != null) return cached;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id FROM " + Migrations.table("worlds") + " WHERE server = ? AND name = ?")) {
            ps.setString(1, server);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) { worlds.put(name, rs.getInt(1)); return rs.getInt(1); }
            }
        }
        return -1;
    }

    /**
     * Shared by material, blockData and entity: it insert-ignores the value, then SELECTs its id
     * whether this call or an earlier one created the row. Table and column names are concatenated
     * into the SQL, and those callers pass only fixed strings.
     */
    private int intern(Connection c, String tableName, String column, String value) throws SQLException {
        String table = Migrations.table(tableName);
        try (PreparedStatement ps = c.prepareStatement(
                insertIgnore(table, column, "?"))) {
            ps.setString(1, value);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id FROM " + table + " WHERE " + column + " = ?")) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    private String insertIgnore(String table, String columns, String values) {
        // SQLite spells the ignore as INSERT OR IGNORE; every other dialect gets INSERT IGNORE.
        String verb = dialect == DbConfig.Dialect.SQLITE ? "INSERT OR IGNORE INTO " : "INSERT IGNORE INTO ";
        return verb + table + " (" + columns + ") VALUES (" + values + ")";
    }
}
