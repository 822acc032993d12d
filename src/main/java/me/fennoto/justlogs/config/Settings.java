/*
 * Builds one immutable Settings snapshot from a loaded config file and writes its warnings to the
 * given logger. load reads every option with an inline default: booleans come straight from the
 * file, most integers go through bounded, the lookup default time goes through duration, and the
 * storage section is normalized by storage. Later, Storage.dbConfig turns the stored connection
 * values into the DbConfig that the storage layer takes.
 */
package me.fennoto.justlogs.config;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import me.fennoto.justlogs.query.QueryParser;
import me.fennoto.justlogs.storage.DbConfig;
import me.fennoto.justlogs.util.Durations;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed, validated view of config.yml.
 *
 * <p>Numeric and duration values that are out of range log a warning and fall back to their defaults.</p>
 */
public record Settings(
        String locale,
        boolean updateCheck,
        boolean metrics,
        List<String> aliases,
        String serverName,
        Logging logging,
        Queue queue,
        Lookup lookup,
        Rollback rollback,
        Purge purge,
        Storage storage) {

    /**
     * One switch per event category. The defaults set in load turn pistons, crop-growth,
     * leaf-decay, hoppers, item-pickups, item-crafts and log-raw-ip off and the rest on.
     * commandBlacklist is normalized by normalizeCommands, while worldsBlacklist is kept exactly
     * as the file spells it.
     */
    public record Logging(
            boolean blockPlace,
            boolean blockBreak,
            boolean buckets,
            boolean fire,
            boolean explosions,
            boolean fluids,
            boolean fallingBlocks,
            boolean pistons,
            boolean formFade,
            boolean growth,
            boolean cropGrowth,
            boolean leafDecay,
            boolean entityChanges,
            boolean containers,
            boolean hoppers,
            boolean signs,
            boolean chat,
            boolean commands,
            Set<String> commandBlacklist,
            boolean sessions,
            boolean logRawIp,
            boolean interactions,
            boolean itemDrops,
            boolean itemPickups,
            boolean itemCrafts,
            boolean entityKills,
            boolean playerDeaths,
            boolean hanging,
            boolean vehicles,
            Set<String> worldsBlacklist) {

        /** Whether {@code world} is subject to logging at all; name matching is case-sensitive. */
        public boolean worldLogged(String world) {
            // No case folding or trimming is applied, so a blacklist holding "world_nether" still
            // lets "World_Nether" be logged.
            return !worldsBlacklist.contains(world);
        }
    }

    /**
     * Each value is range-checked in load, for example flush interval 50 to 10000 ms (default 250)
     * and max size 10000 to 10000000 (default 500000).
     */
    public record Queue(int flushIntervalMs, int batchSize, int maxSize, int shutdownTimeoutSeconds) {}

    /**
     * defaultTimeSeconds is already in seconds, so the default "3d" is stored as 259200. Both
     * radius values are capped by QueryParser.MAX_RADIUS, and each is checked on its own.
     */
    public record Lookup(int pageSize, int maxRadius, int defaultRadius, long defaultTimeSeconds, int countCap, int resultTtlSeconds) {}

    /**
     * confirmAbove may be 0, the lowest value its range allows. The other values must be at least
     * 1 or more.
     */
    public record Rollback(int maxRows, int confirmAbove, int confirmExpireSeconds, int msPerTick, int previewMaxBlocks) {}

    /**
     * retentionDays accepts 0 to 3650 and defaults to 0. intervalHours is limited to 1 to 168.
     */
    public record Purge(int retentionDays, int intervalHours) {}

    /** Backend selection plus the SQLite and MariaDB connection settings. */
    public record Storage(
            String type,
            String sqliteFile,
            int sqlitePool,
            boolean sqliteFulltext,
            String host,
            int port,
            String database,
            String user,
            String password,
            int poolSize,
            String sslMode) {

        /** The connection as {@link DbConfig} wants it; SQLite files resolve against {@code dataFolder}. */
        public DbConfig dbConfig(Path dataFolder) {
            // An exact comparison is enough because storage() has already lower-cased the type,
            // mapped "mysql" to "mariadb" and replaced any other value with "sqlite".
            if (type.equals("mariadb")) {
                return new DbConfig(DbConfig.Dialect.MARIADB, null,
                        host, port, database, user, password, poolSize, sslMode);
            }
            // Path.resolve returns an absolute sqliteFile unchanged, so only a relative name such
            // as the default "justlogs.db" ends up inside the data folder.
            return DbConfig.sqlite(dataFolder.resolve(sqliteFile), sqlitePool);
        }
    }

    public static Settings load(FileConfiguration c, Logger log) {
        // Arguments follow the record's component order. locale is lower-cased and trimmed, so "
        // CS" becomes "cs". Aliases are trimmed and blank entries are dropped.
        return new Settings(
                c.getString("locale", "en").toLowerCase(Locale.ROOT).strip(),
                c.getBoolean("update-check", true),
                c.getBoolean("metrics", true),
                c.getStringList("command.aliases").stream().map(String::strip).filter(a -> !a.isEmpty()).toList(),
                c.getString("server-name", "").strip(),
                new Logging(
                        c.getBoolean("logging.block-place", true),
                        c.getBoolean("logging.block-break", true),
                        c.getBoolean("logging.buckets", true),
                        c.getBoolean("logging.fire", true),
                        c.getBoolean("logging.explosions", true),
                        c.getBoolean("logging.fluids", true),
                        c.getBoolean("logging.falling-blocks", true),
                        c.getBoolean("logging.pistons", false),
                        c.getBoolean("logging.form-fade", true),
                        c.getBoolean("logging.growth", true),
                        c.getBoolean("logging.crop-growth", false),
                        c.getBoolean("logging.leaf-decay", false),
                        c.getBoolean("logging.entity-changes", true),
                        c.getBoolean("logging.containers", true),
                        c.getBoolean("logging.hoppers", false),
                        c.getBoolean("logging.signs", true),
                        c.getBoolean("logging.chat", true),
                        c.getBoolean("logging.commands", true),
                        normalizeCommands(c.getStringList("logging.command-blacklist")),
                        c.getBoolean("logging.sessions", true),
                        c.getBoolean("logging.log-raw-ip", false),
                        c.getBoolean("logging.interactions", true),
                        c.getBoolean("logging.item-drops", true),
                        c.getBoolean("logging.item-pickups", false),
                        c.getBoolean("logging.item-crafts", false),
                        c.getBoolean("logging.entity-kills", true),
                        c.getBoolean("logging.player-deaths", true),
                        c.getBoolean("logging.hanging", true),
                        c.getBoolean("logging.vehicles", true),
                        new HashSet<>(c.getStringList("logging.worlds-blacklist"))),
                new Queue(
                        bounded(c, "queue.flush-interval-ms", 50, 10_000, 250, log),
                        bounded(c, "queue.batch-size", 100, 50_000, 2000, log),
                        bounded(c, "queue.max-size", 10_000, 10_000_000, 500_000, log),
                        bounded(c, "queue.shutdown-timeout-seconds", 1, 600, 30, log)),
                new Lookup(
                        bounded(c, "lookup.page-size", 1, 50, 8, log),
                        bounded(c, "lookup.max-radius", 1, QueryParser.MAX_RADIUS, 100, log),
                        bounded(c, "lookup.default-radius", 1, QueryParser.MAX_RADIUS, 10, log),
                        duration(c, "lookup.default-time", "3d", log),
                        bounded(c, "lookup.count-cap", 100, 10_000_000, 100_000, log),
                        bounded(c, "lookup.result-ttl-seconds", 30, 3600, 300, log)),
                new Rollback(
                        bounded(c, "rollback.max-rows", 1000, 10_000_000, 500_000, log),
                        bounded(c, "rollback.confirm-above", 0, 10_000_000, 10_000, log),
                        bounded(c, "rollback.confirm-expire-seconds", 10, 600, 60, log),
                        bounded(c, "rollback.ms-per-tick", 1, 40, 8, log),
                        bounded(c, "rollback.preview-max-blocks", 100, 1_000_000, 50_000, log)),
                new Purge(
                        bounded(c, "purge.retention-days", 0, 3650, 0, log),
                        bounded(c, "purge.interval-hours", 1, 168, 24, log)),
                storage(c, log));
    }

    /** Lower-cased command names without the leading slash. */
    private static Set<String> normalizeCommands(List<String> raw) {
        // A set makes duplicates such as "/TP" and "tp" collapse into one entry.
        var out = new HashSet<String>();
        for (String s : raw) {
            String clean = s.strip().toLowerCase(Locale.ROOT);
            // Only one leading slash is removed, so "//we" becomes "/we".
            if (clean.startsWith("/")) clean = clean.substring(1);
            // An entry made only of "/" or blanks ends up empty and is skipped.
            if (!clean.isEmpty()) out.add(clean);
        }
        // Returns an unmodifiable copy, so the Logging record cannot be changed through this set
        // later.
        return Set.copyOf(out);
    }

    /** Reads the {@code storage.} section; an unknown type falls back to sqlite. */
    private static Storage storage(FileConfiguration c, Logger log) {
        // Trimming and lower-casing let " MariaDB " match. "MySQL" becomes "mysql" and is then
        // renamed to "mariadb" below.
        String type = c.getString("storage.type", "sqlite").toLowerCase(Locale.ROOT).strip();
        // "mysql" is accepted as another name for "mariadb"
        if (type.equals("mysql")) type = "mariadb";
        if (!type.equals("sqlite") && !type.equals("mariadb")) {
            log.warning("storage.type must be sqlite or mariadb; using sqlite");
            type = "sqlite";
        }
        // When the storage.mariadb section is missing, m is null and every MariaDB field takes its
        // hard default without reading the file. Port and pool size are range-checked through the
        // full path on c only when the section exists.
        ConfigurationSection m = c.getConfigurationSection("storage.mariadb");
        return new Storage(
                type,
                c.getString("storage.sqlite.file", "justlogs.db"),
                bounded(c, "storage.sqlite.pool-size", 1, 32, 3, log),
                c.getBoolean("storage.sqlite.fulltext", true),
                m == null ? "localhost" : m.getString("host", "localhost"),
                m == null ? 3306 : bounded(c, "storage.mariadb.port", 1, 65535, 3306, log),
                m == null ? "justlogs" : m.getString("database", "justlogs"),
                m == null ? "justlogs" : m.getString("user", "justlogs"),
                m == null ? "" : m.getString("password", ""),
                m == null ? 6 : bounded(c, "storage.mariadb.pool-size", 1, 64, 6, log),
                m == null ? "" : m.getString("ssl-mode", "").strip());
    }

    /**
     * The range is inclusive on both ends. A missing key makes getInt return fallback, which
     * passes the check unchanged. For example, page-size 0 against 1 to 50 logs a warning and
     * returns 8. The fallback itself is never checked against min and max.
     */
    static int bounded(FileConfiguration c, String path, int min, int max, int fallback, Logger log) {
        int value = c.getInt(path, fallback);
        if (value < min || value > max) {
            log.warning(path + " must be between " + min + " and " + max + "; using " + fallback);
            return fallback;
        }
        return value;
    }

    /**
     * Returns seconds. A value that does not parse logs a warning, and the fallback string is
     * parsed instead.
     */
    static long duration(FileConfiguration c, String path, String fallback, Logger log) {
        String text = c.getString(path, fallback);
        return Durations.parseSeconds(text == null ? fallback : text)
                .orElseGet(() -> {
                    log.warning(path + " must look like 30m, 12h or 3d; using " + fallback);
                    // The fixed 3 * 86400 = 259200 seconds is used only if the fallback string
                    // does not parse either.
                    return Durations.parseSeconds(fallback).orElse(3L * 86_400L);
                });
    }
}
