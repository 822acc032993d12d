package me.fennoto.justlogs.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HikariCP pool backing both dialects, with a dedicated executor for queries that run
 * asynchronously so callers can chain on futures instead of blocking.
 */
public final class Database implements AutoCloseable {

    private final DbConfig config;
    private final HikariDataSource dataSource;
    private final ExecutorService executor;
    private final String jdbcUrl;
    private final String driverClass;
    private final String user;
    private final String password;

    public Database(DbConfig config) {
        this.config = config;
        HikariConfig hc = new HikariConfig();
        hc.setPoolName("JustLogs-DB");
        hc.setMaximumPoolSize(config.poolSize());
        switch (config.dialect()) {
            case SQLITE -> {
                // These parameters apply to both file and in-memory SQLite. busy_timeout is in
                // milliseconds.
                String params = "?foreign_keys=on&busy_timeout=10000&transaction_mode=IMMEDIATE";
                if (config.sqliteFile() == null) {
                    // Every in-memory connection is its own database, so the pool is pinned to one.
                    hc.setJdbcUrl("jdbc:sqlite::memory:" + params);
                    hc.setMaximumPoolSize(1);
                    // A retired connection would take the database with it, so it lives as long as
                    // the pool.
                    hc.setMaxLifetime(0);
                } else {
                    // WAL and synchronous=NORMAL are added only for a file database.
                    hc.setJdbcUrl("jdbc:sqlite:" + config.sqliteFile().toAbsolutePath() + params
                            + "&journal_mode=WAL&synchronous=NORMAL");
                }
                hc.setDriverClassName("org.sqlite.JDBC");
            }
            case MARIADB -> {
                // sslMode is appended only when it is not blank.
                hc.setJdbcUrl("jdbc:mariadb://" + config.host() + ":" + config.port() + "/" + config.database()
                        + "?useUnicode=true&characterEncoding=utf8"
                        + (config.sslMode().isBlank() ? "" : "&sslMode=" + config.sslMode()));
                hc.setUsername(config.user());
                hc.setPassword(config.password());
                hc.setDriverClassName("org.mariadb.jdbc.Driver");
            }
            default -> { }
        }
        // Kept so openDedicated can open a connection with the same settings outside the pool.
        // User and password stay unset for SQLite, and openDedicated then sends neither.
        this.jdbcUrl = hc.getJdbcUrl();
        this.driverClass = hc.getDriverClassName();
        this.user = hc.getUsername();
        this.password = hc.getPassword();
        dataSource = new HikariDataSource(hc);
        AtomicInteger threadCount = new AtomicInteger();
        // One daemon thread per pool slot. Async work then rarely waits on the pool, and the
        // threads never keep the JVM alive. In memory mode this is one thread.
        executor = Executors.newFixedThreadPool(hc.getMaximumPoolSize(), runnable -> {
            Thread t = new Thread(runnable, "JustLogs-DB-" + threadCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public DbConfig.Dialect dialect() {
        return config.dialect();
    }

    /** Run a query on a pooled connection, completing on the executor. */
    public <T> CompletableFuture<T> supply(SqlFunction<Connection, T> work) {
        // A SQLException reaches callers as the cause of a CompletionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call(work);
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /** Run a query synchronously on a pooled connection. */
    public <T> T call(SqlFunction<Connection, T> work) throws SQLException {
        try (Connection c = dataSource.getConnection()) {
            return work.apply(c);
        }
    }

    /**
     * A fresh standalone connection outside the pool. Memory mode is never reopenable:
     * every fresh connection would be a different private database.
     */
    public Connection openDedicated() throws SQLException {
        if (config.sqliteFile() == null && config.dialect() == DbConfig.Dialect.SQLITE) {
            throw new SQLException("A dedicated connection needs a database file (in-memory databases are private)");
        }
        try {
            // The driver is created and called directly, not looked up through DriverManager.
            Driver driver = (Driver) Class.forName(driverClass).getDeclaredConstructor().newInstance();
            Properties props = new Properties();
            if (user != null) {
                props.setProperty("user", user);
            }
            if (password != null) {
                props.setProperty("password", password);
            }
            Connection c = driver.connect(jdbcUrl, props);
            // Driver.connect returns null for a URL it does not accept.
            if (c == null) {
                throw new SQLException("Driver " + driverClass + " rejected " + jdbcUrl);
            }
            return c;
        } catch (ReflectiveOperationException e) {
            throw new SQLException("Cannot load JDBC driver " + driverClass, e);
        }
    }

    /** Run a unit in a transaction, committing on success and rolling back on failure. */
    public static <T> T transaction(Connection c, SqlFunction<Connection, T> work) throws SQLException {
        // The earlier auto-commit mode is restored in finally, so a pooled connection goes back in
        // the mode it came with. With auto-commit already off the unit joins the enclosing
        // transaction: only the call that turned it off commits or rolls back.
        boolean previous = c.getAutoCommit();
        if (!previous) return work.apply(c);
        c.setAutoCommit(false);
        try {
            T result = work.apply(c);
            c.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            try {
                c.rollback();
            } catch (SQLException rollback) {
                // A failed rollback is attached as suppressed so the original error is still
                // thrown.
                e.addSuppressed(rollback);
            }
            throw e;
        } finally {
            c.setAutoCommit(previous);
        }
    }

    @Override
    public void close() {
        // Queued queries get up to 10 seconds to finish. The pool closes only after the executor
        // stops.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        dataSource.close();
    }
}
