package me.fennoto.justlogs.storage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** storage.type mariadb against the MariaDB server on 127.0.0.1:3306 (root, no password), in a fresh database. */
class MariaDbTest {

    @TempDir
    Path dir;
    String database = "jl_test_" + Long.toString(System.nanoTime(), 36);
    TestServer server;

    private static void sql(String statement) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
             Statement st = c.createStatement()) {
            st.execute(statement);
        }
    }

    @BeforeEach
    void createDatabase() throws Exception {
        sql("CREATE DATABASE " + database);
    }

    @AfterEach
    void dropDatabase() throws Exception {
        if (server != null) {
            server.close();
        }
        sql("DROP DATABASE IF EXISTS " + database);
    }

    private TestServer start(Path serverDir) {
        return TestServer.start(serverDir, "storage.type", "mariadb", "storage.mariadb.host", "127.0.0.1",
                "storage.mariadb.user", "root", "storage.mariadb.database", database);
    }

    @Test
    void logsLooksUpByKeywordAndPurgesOnMariaDb() throws Exception {
        server = start(dir);
        server.settle("place Steve world 1 64 1 minecraft:stone", "break Steve world 1 64 1",
                "chat Steve I found diamonds here", "chat Steve 50%_off deals", "chat Steve 500 xoff",
                "sign place Steve world 4 64 4 minecraft:oak_sign hello|diamond sign");
        String status = server.run("/justlogs status");
        assertTrue(status.contains("Database: MariaDB, schema 5"), status);

        String blocks = server.settle("/justlogs lookup r:#global");
        assertTrue(blocks.contains("Steve placed stone (1/64/1)") && blocks.contains("Steve broke stone (1/64/1)"), blocks);
        // A word goes to the full-text index or LIKE (a part of a word too), over chat and signs.
        String word = server.settle("/justlogs lookup k:amond");
        assertTrue(word.contains("Steve said I found diamonds here"), word);
        assertTrue(word.contains("hello | diamond sign"), word);
        // Not a word: LIKE only, with % and _ taken as themselves.
        String marks = server.settle("/justlogs lookup k:50%_ t:1h");
        assertTrue(marks.contains("Steve said 50%_off deals"), marks);
        assertFalse(marks.contains("500 xoff"), marks);

        // A restart on the same database finds the same rows. Here v5 is left as a run that
        // failed at its second table leaves it: its first table made, the version not recorded.
        server.close();
        sql("DROP TABLE " + database + ".jl_rollback_extra_rows");
        sql("DELETE FROM " + database + ".jl_schema WHERE version = 5");
        server = start(dir.resolve("again"));
        String again = server.settle("/justlogs lookup k:diamonds", "/justlogs status");
        assertTrue(again.contains("Steve said I found diamonds here"), again);
        assertTrue(again.contains("Database: MariaDB, schema 5"), again);

        // Purge only chat older than a second (OPTIMIZE TABLE on MariaDB); the blocks stay.
        server.run("wait 1200");
        server.run("/justlogs purge t:1s a:chat #optimize");
        String purged = server.settle("/justlogs purge confirm");
        assertTrue(purged.contains("Purged 3 rows"), purged);
        String after = server.settle("/justlogs lookup k:diamond", "/justlogs lookup r:#global");
        assertTrue(after.contains("hello | diamond sign") && !after.contains("Steve said"), after);
        assertTrue(after.contains("Steve placed stone (1/64/1)"), after);
    }
}
