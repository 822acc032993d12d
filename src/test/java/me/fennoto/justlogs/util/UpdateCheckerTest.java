/*
 * Tests the update check in two ways. End to end, it starts a local release server that reports a
 * chosen version, points the plugin at it through the justlogs.update-url system property and
 * starts a test server with the check on or off. It then scripts joins and searches the console
 * text for the notice. Directly, it calls UpdateChecker.check against that server and
 * UpdateChecker.compare on version strings. Each test keeps its release server in the release
 * field so that stop can close it and clear the JVM-wide property, which keeps one test's URL out
 * of the next.
 */
package me.fennoto.justlogs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.logging.Logger;
import java.util.Map;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.UpdateServer;

class UpdateCheckerTest {

    @TempDir
    Path dir;

    private UpdateServer release;

    @AfterEach
    void stop() {
        System.clearProperty("justlogs.update-url");
        if (release != null) {
            release.close();
        }
    }

    /** Starts the release server answering version, points the plugin at it and starts the plugin. */
    private TestServer start(String version, boolean check) throws IOException {
        release = UpdateServer.start(0, version);
        System.setProperty("justlogs.update-url", release.url());
        TestServer server = TestServer.start(dir, "update-check", check);
        // Polls with up to 50 "wait 100" commands until the release server has counted a request;
        // the loop is skipped when the check is off, since no request is expected.
        for (int i = 0; i < 50 && check && release.requests() == 0; i++) {
            server.run("wait 100");
        }
        // One more wait lets the answer be handled before the test scripts any joins.
        server.run("wait 300");
        return server;
    }

    /** The version the plugin runs, from its paper-plugin.yml. */
    private static String running() throws IOException {
        try (InputStream in = UpdateCheckerTest.class.getResourceAsStream("/paper-plugin.yml")) {
            Map<String, Object> meta = new Yaml().load(in);
            // String.valueOf keeps a version that YAML reads as a number, such as 1.2, as its
            // text.
            return String.valueOf(meta.get("version"));
        }
    }

    @Test
    void aNewerReleaseIsToldOnJoinOnlyToPlayersWithNotify() throws IOException {
        try (TestServer server = start("99.0.0", true)) {
            // Steve quits and rejoins so that a fresh join follows the check; Alex's join must
            // produce no line tagged [Alex].
            String joins = server.run("quit Steve", "join Steve world 0 64 0", "join Alex world 0 64 0", "wait 200");
            assertTrue(joins.contains("[Steve] [JustLogs] JustLogs 99.0.0 is available: http://127.0.0.1:"
                    + release.port() + "/releases/tag/v99.0.0"), joins);
            assertFalse(joins.contains("[Alex]"), joins);
        }
    }

    @Test
    void theRunningVersionIsToldToNobody() throws IOException {
        try (TestServer server = start(running(), true)) {
            String joins = server.run("quit Steve", "join Steve world 0 64 0", "wait 200");
            // Without a request, the missing notice would prove nothing.
            assertTrue(release.requests() > 0);
            assertFalse(joins.contains("is available"), joins);
        }
    }

    @Test
    void withTheCheckOffNoRequestIsMade() throws IOException {
        try (TestServer server = start("99.0.0", false)) {
            String joins = server.run("quit Steve", "join Steve world 0 64 0", "wait 500");
            assertFalse(joins.contains("is available"), joins);
            assertEquals(0, release.requests());
        }
    }

    @Test
    void checkKeepsOnlyANewerVersionAndSurvivesFailures() throws IOException {
        Logger log = Logger.getLogger("UpdateCheckerTest");
        release = UpdateServer.start(0, "1.2.0");
        System.setProperty("justlogs.update-url", release.url());
        // "1.10" beats "1.2.0" because parts compare as numbers (10 > 2), so nothing newer is
        // kept.
        UpdateChecker lower = new UpdateChecker("1.10", log);
        lower.check();
        assertNull(lower.newerVersion());
        // With -SNAPSHOT ignored, 1.1.9 loses to 1.2.0 at the second part (1 < 2).
        UpdateChecker older = new UpdateChecker("1.1.9-SNAPSHOT", log);
        older.check();
        assertEquals("1.2.0", older.newerVersion());
        assertEquals("http://127.0.0.1:" + release.port() + "/releases/tag/v1.2.0", older.url());
        // A failed check keeps what the last good one found.
        release.close();
        // Any exception from this failing check would end the test.
        older.check();
        assertEquals("1.2.0", older.newerVersion());

        // Numeric parts one by one, a missing part as 0, text after the numbers ignored.
        assertTrue(UpdateChecker.compare("1.10", "1.9") > 0);
        // The leading v is skipped as well, so both sides read as 1, 2, 0.
        assertEquals(0, UpdateChecker.compare("v1.2", "1.2.0-beta"));
        // The first parts decide (2 < 10), even though "2" sorts after "10" as text.
        assertTrue(UpdateChecker.compare("2", "10.0") < 0);
        assertThrows(IllegalArgumentException.class, () -> UpdateChecker.compare("beta", "1.0"));
    }
}
