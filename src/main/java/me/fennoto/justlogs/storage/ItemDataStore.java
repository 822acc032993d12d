/*
 * Deduplicates serialized item data by its SHA-1 hash and hands back one numeric id for each
 * distinct content. intern checks an in-memory map keyed by the hex hash, then the item_data
 * table, and inserts only when both miss, caching the result.
 */
package me.fennoto.justlogs.storage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Interns full item stacks, keyed by SHA-1 hash, so the item table only stores an id. */
final class ItemDataStore {

    private final Map<String, Long> itemIds = new ConcurrentHashMap<>();

    long intern(Connection c, byte[] data, int materialId) throws SQLException {
        byte[] hash = sha1(data);
        String key = HexFormat.of().formatHex(hash);
        Long cached = itemIds.get(key);
        if (cached != null) return cached;

        // findItem returns 0 for a missing hash, so 0 means the content is not stored yet.
        long id = findItem(c, hash);
        if (id == 0) {
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + Migrations.table("item_data") + " (hash, mat, data) VALUES (?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setBytes(1, hash);
                ps.setInt(2, materialId);
                ps.setBytes(3, data);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // If no generated key is returned, id stays 0, and that 0 is cached and
                    // returned.
                    id = keys.next() ? keys.getLong(1) : 0;
                }
            } catch (SQLException duplicate) {
                // Another writer may have inserted the same hash between lookup and insert.
                id = findItem(c, hash);
                // The failure is rethrown only when the hash still cannot be found afterwards;
                // otherwise the row stored by the other writer is used.
                if (id == 0) throw duplicate;
            }
        }

        // The whole map is dropped once it holds more than 20,000 entries to bound memory, and
        // later lookups fall back to the database. Example: with 20,001 entries the next new item
        // clears the map and leaves only its own key.
        if (itemIds.size() > 20_000) itemIds.clear();
        itemIds.put(key, id);
        return id;
    }

    private static long findItem(Connection c, byte[] hash) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id FROM " + Migrations.table("item_data") + " WHERE hash = ?")) {
            ps.setBytes(1, hash);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : 0; }
        }
    }

    private static byte[] sha1(byte[] data) {
        try {
            // Every Java platform must provide SHA-1, so the checked exception is wrapped as
            // unchecked.
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
