/*
 * Checks that login and logout records keep a hash of the player's address, and keep the address
 * itself only when logging.log-raw-ip is on. The sessions helper reads justlogs.db over its own
 * JDBC connection, joining sessions to users, so the test can compare stored columns with what the
 * lookup prints.
 */
package me.fennoto.justlogs.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionListenerTest {

    @TempDir
    Path dir;

    /** The stored (ip_hash, ip) of Alex's logins and logouts, oldest first. */
    private static List<String[]> sessions(TestServer server) throws SQLException {
        List<String[]> out = new ArrayList<>();
        // try-with-resources closes the result set, statement and connection; ORDER BY s.id gives
        // insertion order, so index 0 is the login.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + server.dataFolder.resolve("justlogs.db"));
                Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT s.ip_hash, s.ip FROM jl_session s JOIN jl_users u ON u.id = s.user_id"
                        + " WHERE u.name = 'Alex' ORDER BY s.id")) {
            while (rs.next()) {
                out.add(new String[] {rs.getString(1), rs.getString(2)});
            }
        }
        return out;
    }

    @Test
    void joinStoresTheHashAndTheRawAddressOnlyWhenAsked() throws SQLException {
        // Each server gets its own subfolder, so the second run starts without the first run's
        // rows.
        TestServer server = TestServer.start(dir.resolve("hashed"));
        String shown = server.settle("join Alex world 5 64 5 198.51.100.9", "quit Alex",
                "/justlogs lookup u:Alex a:session #verbose");
        List<String[]> rows = sessions(server);
        // The test has no AfterEach hook, so it closes the server before asserting; a failure then
        // does not leave it running.
        server.close();
        assertTrue(shown.contains("Alex logged in"), shown);
        assertTrue(shown.contains("Alex logged out"), shown);
        // A 43-character hash in the URL-safe Base64 alphabet without padding is the length that
        // 32 bytes encode to.
        assertTrue(shown.matches("(?s).*ip: - hash: [A-Za-z0-9_-]{43}\n.*"), shown);
        assertEquals(2, rows.size());
        assertEquals(43, rows.get(0)[0].length());
        // The login and the logout from the same address store the same hash.
        assertEquals(rows.get(0)[0], rows.get(1)[0]);
        // With log-raw-ip off, the raw address column stays null.
        assertNull(rows.get(0)[1]);

        // With raw addresses on, the address is kept in its one text form next to the same kind of hash.
        server = TestServer.start(dir.resolve("raw"), "logging.log-raw-ip", true);
        // The address is given in upper case and written out in full, to show that only one
        // normalized form is stored.
        shown = server.settle("join Alex world 5 64 5 2001:DB8:0:0:0:0:0:1", "/justlogs lookup a:session u:Alex #verbose");
        rows = sessions(server);
        server.close();
        // The compressed lower-case form appears both in the message and in the stored column.
        assertTrue(shown.contains("Alex logged in (2001:db8::1)"), shown);
        assertTrue(shown.matches("(?s).*ip: 2001:db8::1 hash: [A-Za-z0-9_-]{43}\n.*"), shown);
        // Only a join happened, with no quit, so there is a single row.
        assertEquals(1, rows.size());
        assertEquals("2001:db8::1", rows.get(0)[1]);
    }
}
