/*
 * Checks the top-level /justlogs answers (info, help, help params, status), that reload applies an
 * edited config.yml, the tp subcommand, and how each subcommand depends on the sender's
 * permissions. Each test starts a TestServer in a temporary folder, closed after each test. The
 * reload test edits config.yml in server.dataFolder by plain text replacement and restores it
 * later, so each replaced string has to match the file's default text exactly for the edit to take
 * effect.
 */
package me.fennoto.justlogs.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import me.fennoto.justlogs.TestServer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The bare /justlogs, help, status, reload and tp, and who may run them. */
class MainCommandTest {

    @TempDir
    Path dir;
    TestServer server;

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void infoHelpAndStatusAnswer() {
        server = TestServer.start(dir);
        assertTrue(server.run("/justlogs").contains("JustLogs 1.0.0. Type /justlogs help for commands."));
        String help = server.run("/justlogs help");
        assertTrue(help.contains("/justlogs lookup <parameters> - search the logs"), help);
        assertTrue(help.contains("/justlogs reload - reload config.yml"), help);
        // The console sees all twelve help lines; a sender with only justlogs.use sees a single
        // line, as the permission test checks.
        assertEquals(12, help.lines().count(), help);
        String params = server.run("/justlogs help params");
        assertTrue(params.contains("Lookup parameters:") && params.contains("k:\"some words\""), params);

        // Turning Steve's inspector on both counts as one inspecting player and logs the command
        // he typed.
        server.settle("place Steve world 1 64 1 minecraft:stone", "as Steve /justlogs inspect");
        String status = server.run("/justlogs status");
        assertTrue(status.contains("JustLogs 1.0.0 status:"), status);
        assertTrue(status.contains("Database: SQLite, schema"), status);
        assertTrue(status.contains("Queue: 0 / 500000, dropped 0"), status);
        // Steve's join, the stone and the command he typed.
        assertTrue(status.contains("written 3"), status);
        assertTrue(status.contains("Rollback: idle, pending 0"), status);
        assertTrue(status.contains("Players inspecting: 1"), status);
        assertFalse(status.contains("Spool"), status);
    }

    @Test
    void reloadAppliesChangedSettingsAndHopperLogging() throws Exception {
        server = TestServer.start(dir);
        // A chest stands above a downward hopper above a second chest, and the top chest holds
        // five diamonds for the hopper to move.
        server.run("set world 5 66 5 minecraft:chest", "set world 5 65 5 minecraft:hopper[facing=down]",
                "set world 5 64 5 minecraft:chest", "give world 5 66 5 minecraft:diamond 5");
        server.settle("hopper move world 5 65 5");
        // hoppers is still false at this point, so the first move writes no container row.
        assertTrue(server.settle("/justlogs lookup r:#global a:container").contains("No results"));

        Path config = server.dataFolder.resolve("config.yml");
        String text = Files.readString(config);
        // Three edits at once: hopper logging on, two rows per page, and a max-radius of -5 that
        // reload rejects, keeping 100, which Steve's r:100 lookup below relies on.
        Files.writeString(config, text.replace("hoppers: false", "hoppers: true")
                .replace("page-size: 8", "page-size: 2").replace("max-radius: 100", "max-radius: -5"));
        String reload = server.settle("/justlogs reload");
        assertTrue(reload.contains("Configuration and messages reloaded."), reload);
        // A value out of range warns and keeps the default.
        assertTrue(reload.contains("lookup.max-radius must be between"), reload);
        server.settle("hopper move world 5 65 5", "hopper move world 5 65 5");
        String logged = server.settle("/justlogs lookup r:#global a:container");
        assertTrue(logged.contains("#hopper put 1x diamond into"), logged);
        // The two logged moves fill four pages at two rows per page, which the count of 8 further
        // down bears out: 8 / 2 = 4.
        assertTrue(logged.contains("Page 1/4"), logged);
        String near = server.settle("as Steve /justlogs lookup r:100 a:container");
        assertTrue(near.contains("#hopper"), near);

        // Writing the original text back turns hopper logging off again, so the third move adds
        // nothing and the count stays at 8.
        Files.writeString(config, text);
        server.settle("/justlogs reload");
        server.settle("hopper move world 5 65 5");
        String count = server.settle("/justlogs lookup r:#global a:container #count");
        assertTrue(count.contains("[JustLogs] 8 results for"), count);
    }

    @Test
    void tpMovesThePlayerToTheMiddleOfTheBlock() throws Exception {
        server = TestServer.start(dir);
        // Block coordinates 10 70 -3 become 10.5, 70, -2.5: x and z move to the block's centre by
        // adding 0.5 and y is kept.
        String out = server.settle("as Steve /justlogs tp world_nether 10 70 -3");
        assertTrue(out.contains("[Steve] [JustLogs] Teleported to 10 70 -3."), out);
        assertEquals(new Location(Bukkit.getWorld("world_nether"), 10.5, 70, -2.5), where());

        // An unknown world and a console sender are both refused, and the second position check
        // shows Steve did not move.
        assertTrue(server.settle("as Steve /justlogs tp nowhere 1 2 3").contains("[Steve] [JustLogs] Unknown world: nowhere."));
        assertTrue(server.run("/justlogs tp world 1 2 3").contains("Only players can do that."));
        assertEquals(new Location(Bukkit.getWorld("world_nether"), 10.5, 70, -2.5), where());
    }

    /**
     * Reads Steve's location on the main thread and copies only world and x, y, z, so yaw and
     * pitch are zero and do not take part in Location.equals.
     */
    private static Location where() throws Exception {
        return StandInServer.onMain(() -> {
            Location l = Bukkit.getPlayer("Steve").getLocation();
            return new Location(l.getWorld(), l.getX(), l.getY(), l.getZ());
        });
    }

    @Test
    void sendersWithoutThePermissionAreRefused() {
        server = TestServer.start(dir);
        server.run("join Alex world 3 64 3");
        // Without justlogs.use even the bare command gives no plugin answer.
        assertFalse(server.run("as Alex /justlogs").contains("JustLogs 1.0.0"));

        server.run("perm Alex justlogs.use true");
        assertTrue(server.run("as Alex /justlogs").contains("[Alex] [JustLogs] JustLogs 1.0.0."));
        assertEquals(1, server.run("as Alex /justlogs help").lines().count());
        // With only justlogs.use, none of these subcommands may answer with the plugin prefix.
        for (String cmd : new String[] {"status", "reload", "purge t:1d", "tp world 1 2 3", "lookup u:Steve",
                "rollback u:Steve", "inspect"}) {
            String out = server.settle("as Alex /justlogs " + cmd);
            assertFalse(out.contains("[Alex] [JustLogs]"), cmd + ": " + out);
        }

        // The status and lookup nodes add status and near to help, while rollback and purge stay
        // hidden.
        server.run("perm Alex justlogs.status true", "perm Alex justlogs.lookup true");
        assertTrue(server.run("as Alex /justlogs status").contains("[Alex] [JustLogs] JustLogs 1.0.0 status:"));
        String help = server.run("as Alex /justlogs help");
        assertTrue(help.contains("/justlogs near") && help.contains("/justlogs status"), help);
        assertFalse(help.contains("/justlogs rollback") || help.contains("/justlogs purge"), help);
    }
}
