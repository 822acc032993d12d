/*
 * Checks the disk spool that holds records while justlogs.db cannot be written. lockDatabase opens
 * a second SQLite connection and starts an exclusive transaction, so the server's writes fail
 * until unlockDatabase closes it. statusUntil polls /justlogs status until the spool fills or
 * drains, and sql reads or changes tables from outside the server. The AfterEach hook releases the
 * lock before it closes the server.
 */
package me.fennoto.justlogs.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database made unwritable as a person could: another program holds an exclusive lock on
 * justlogs.db (the writer gives up after SQLite's 10 s busy timeout), then lets go.
 */
class SpoolTest {

    @TempDir
    Path dir;
    TestServer server;
    /**
     * The second connection that holds the exclusive lock; it is null whenever no lock is held.
     */
    Connection lock;

    @AfterEach
    void stop() throws Exception {
        if (lock != null) {
            lock.close();
        }
        if (server != null) {
            server.close();
        }
    }

    private void lockDatabase() throws Exception {
        lock = DriverManager.getConnection("jdbc:sqlite:" + server.dataFolder.resolve("justlogs.db"));
        try (Statement st = lock.createStatement()) {
            // BEGIN EXCLUSIVE takes the write lock at once and, never committed, keeps it until
            // the connection closes.
            st.execute("BEGIN EXCLUSIVE");
        }
    }

    private void unlockDatabase() throws Exception {
        // Closing the connection ends the open transaction and so releases the lock.
        lock.close();
        lock = null;
    }

    /** Runs one statement on justlogs.db from another connection; returns the first column of a query's first row. */
    private long sql(String statement) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + server.dataFolder.resolve("justlogs.db"));
             Statement st = c.createStatement()) {
            // execute returns false for statements without a result set, such as ALTER TABLE, and
            // those give 0.
            if (!st.execute(statement)) {
                return 0;
            }
            try (ResultSet rs = st.getResultSet()) {
                // An empty result also gives 0.
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    /** Polls status until its text does (or no longer does) contain the given part; returns the last status. */
    private String statusUntil(String part, boolean present) {
        String status;
        int tries = 0;
        // Each try waits 500 ms before reading status, and 60 tries bound the wait at about 30 s;
        // after that the last status is returned anyway, and the caller's assertion reports it.
        do {
            status = server.run("wait 500", "/justlogs status");
        } while (status.contains(part) != present && ++tries < 60);
        return status;
    }

    @Test
    void recordsGoToTheSpoolWhileLockedAndAreWrittenAfter() throws Exception {
        server = TestServer.start(dir);
        // This record is settled before the lock, so it is already stored and must still be listed
        // with the spooled ones.
        server.settle("place Steve world 1 64 1 minecraft:stone");
        lockDatabase();
        server.run("place Steve world 2 64 1 minecraft:dirt", "chat Steve kept on disk",
                "sign place Steve world 4 64 4 minecraft:oak_sign spooled|sign");

        String locked = statusUntil("Spooled to disk", true);
        assertTrue(locked.contains("Spooled to disk: 6 rows"), locked);
        assertTrue(locked.contains("Last write error"), locked);

        unlockDatabase();
        // Once the lock is gone the spool is expected to drain, and its line leaves the status.
        String free = statusUntil("Spooled to disk", false);
        assertFalse(free.contains("Spooled to disk"), free);
        // r:#global covers every position, and k:spool finds the sign by its text.
        String out = server.settle("/justlogs lookup r:#global", "/justlogs lookup k:spool");
        assertTrue(out.contains("Steve placed dirt (2/64/1)") && out.contains("Steve placed oak sign (4/64/4)")
                && out.contains("Steve placed stone (1/64/1)"), out);
        assertTrue(out.contains("spooled | sign"), out);
        assertTrue(server.settle("/justlogs lookup k:disk").contains("Steve said kept on disk"));
    }

    @Test
    void aBatchThatFailsPartWayIsWrittenWholeOnceTheFailureClears() throws Exception {
        // A 5 s flush interval lets the setup be written on its own and then gathers the later
        // events into one batch.
        server = TestServer.start(dir, "queue.flush-interval-ms", 5000);
        // wait 6000 outlasts one flush interval, so the chest and the named diamond are stored
        // before the rename.
        server.run("set world 5 64 5 minecraft:chest", "give Steve diamond 1 Shiny", "wait 6000");
        // Blocks and containers are written before commands, so the batch fails part-way.
        sql("ALTER TABLE jl_command RENAME TO jl_command_away");
        server.run("place Steve world 1 64 1 minecraft:stone",
                "open Steve world 5 64 5", "click Steve 54 shift", "close Steve",
                "chat Steve chat line in the failing batch", "as Steve /say command in the failing batch");
        // Status shows SQLite's missing-table message while the batch keeps failing.
        assertTrue(statusUntil("Last write error", true).contains("no such table"));
        // Restoring the name lets the retried batch go through.
        sql("ALTER TABLE jl_command_away RENAME TO jl_command");
        statusUntil("Last write error", false);

        // Each count of 1 shows the batch landed once, whole, with no row doubled by the retry.
        assertEquals(1, sql("SELECT COUNT(*) FROM jl_block WHERE x = 1 AND y = 64 AND z = 1"));
        assertEquals(1, sql("SELECT COUNT(*) FROM jl_chat WHERE message = 'chat line in the failing batch'"));
        assertEquals(1, sql("SELECT COUNT(*) FROM jl_command WHERE message LIKE '%in the failing batch'"));
        // The named diamond's item data was rolled back with the batch and is interned again.
        assertEquals(1, sql("SELECT COUNT(*) FROM jl_container c JOIN jl_item_data d ON d.id = c.item_data_id"));
    }

    @Test
    void spoolLeftAtStopIsWrittenAtTheNextStart() throws Exception {
        // 15 s leaves room for the stop to outlast SQLite's 10 s busy timeout.
        server = TestServer.start(dir, "queue.shutdown-timeout-seconds", 15);
        server.settle("place Steve world 1 64 1 minecraft:stone");
        lockDatabase();
        // The stop waits out the busy timeout, then leaves the records in the spool.
        server.run("place Steve world 2 64 1 minecraft:dirt", "place Steve world 3 64 1 minecraft:oak_planks");
        // The server closes while the lock is still held; the lock is released only afterwards, so
        // the records stay spooled.
        server.close();
        unlockDatabase();
        // The try closes the Files.list stream; a .bin file in the spool folder holds the records
        // that were left.
        try (var files = Files.list(server.dataFolder.resolve("spool"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().endsWith(".bin")));
        }

        // The same dir gives the new server the same data folder and spool, which it writes at
        // start.
        server = TestServer.start(dir, "queue.shutdown-timeout-seconds", 15);
        String out = server.settle("/justlogs lookup r:#global");
        assertTrue(out.contains("Steve placed dirt (2/64/1)") && out.contains("Steve placed oak planks (3/64/1)")
                && out.contains("Steve placed stone (1/64/1)"), out);
        // The spool is empty once the start has written it.
        assertFalse(server.run("/justlogs status").contains("Spooled to disk"));
    }
}
