/*
 * Checks that the inspect subcommand turns a per-player inspector mode on and off, and that the
 * status subcommand counts the players who currently have it on.
 */
package me.fennoto.justlogs.inspect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InspectorTest {

    @TempDir
    Path dir;

    @Test
    void inspectTogglesAndStatusCountsTheInspectingPlayers() {
        try (TestServer server = TestServer.start(dir)) {
            server.run("join Alex world 3 64 3", "op Alex");
            String on = server.run("as Steve /justlogs inspect", "as Alex /justlogs inspect");
            assertTrue(on.contains("[Steve] [JustLogs] Inspector on."), on);
            assertTrue(on.contains("[Alex] [JustLogs] Inspector on."), on);
            String two = server.run("/justlogs status");
            assertTrue(two.contains("Players inspecting: 2"), two);

            // The short alias toggles too.
            String off = server.run("as Steve /justlogs i", "quit Alex", "/justlogs status");
            assertTrue(off.contains("[Steve] [JustLogs] Inspector off."), off);
            // The count is zero and not one because Alex never turned his inspector off; quitting
            // alone took him out of the count.
            assertTrue(off.contains("Players inspecting: 0"), off);
        }
    }
}
