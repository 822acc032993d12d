/*
 * Holds the storage settings from which Database builds its pool. The two SQLite factories fill
 * the MariaDB-only fields with empty strings and port 0.
 */
package me.fennoto.justlogs.storage;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/** Resolved storage settings. {@code sqliteFile == null} means an in-memory database. */
public record DbConfig(
        Dialect dialect,
        @Nullable Path sqliteFile,
        String host,
        int port,
        String database,
        String user,
        String password,
        int poolSize,
        String sslMode
) {
    public enum Dialect {
        SQLITE,
        MARIADB
    }

    public static DbConfig sqlite(Path file, int poolSize) {
        return new DbConfig(Dialect.SQLITE, file, "", 0, "", "", "", poolSize, "");
    }

    /**
     * Uses a pool size of 1, matching Database, which pins an in-memory pool to one connection.
     */
    public static DbConfig memory() {
        return new DbConfig(Dialect.SQLITE, null, "", 0, "", "", "", 1, "");
    }

}
