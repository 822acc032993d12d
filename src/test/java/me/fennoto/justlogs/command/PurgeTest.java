/*
 * Exercises purge's two steps: a purge with filters only stages the deletion, and purge confirm
 * from the same sender carries it out once. It also checks argument errors, that a: and w: narrow
 * what is deleted, and the retention purge reached through the plugin's Context. Rows are aged
 * either by wait commands in the script or, for retention, by moving their time column back with
 * SQL through ctx.db.
 */
package me.fennoto.justlogs.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.JustLogs;
import me.fennoto.justlogs.TestServer;
import me.fennoto.justlogs.storage.Migrations;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /justlogs purge with its confirm step, and the retention purge. */
class PurgeTest {

    @TempDir
    Path dir;
    TestServer server;

    @AfterEach
    void stop() {
        server.close();
    }

    // Rows go when their time (whole seconds) is below now - t, so t:1s needs them 2 s old.
    @Test
    void purgeDeletesOnlyRowsOlderThanTheAgeOnceConfirmed() {
        server = TestServer.start(dir);
        // The 2100 ms wait makes the join, the stone and the dirt older than t:1s, while the
        // planks placed afterwards stay too new to purge.
        server.settle("place Steve world 1 64 1 minecraft:stone", "place Steve world 2 64 1 minecraft:dirt",
                "wait 2100");
        server.settle("place Steve world 3 64 1 minecraft:oak_planks");

        String staged = server.run("/justlogs purge t:1s");
        // The staging answer echoes the filters and names the confirm command; the lookup that
        // follows shows the rows still present.
        assertTrue(staged.contains("Delete logs matching t:1s? Type /justlogs purge confirm"), staged);
        // Nothing is deleted before the confirm.
        assertTrue(server.settle("/justlogs lookup u:Steve").contains("stone (1/64/1)"));

        String done = server.settle("/justlogs purge confirm");
        assertTrue(done.contains("Purging..."), done);
        // Steve's join and the two blocks.
        assertTrue(done.contains("Purged 3 rows"), done);
        String left = server.settle("/justlogs lookup u:Steve");
        assertTrue(left.contains("placed oak planks (3/64/1)"), left);
        assertFalse(left.contains("(1/64/1)") || left.contains("(2/64/1)"), left);

        // A staged purge runs only once.
        assertTrue(server.run("/justlogs purge confirm").contains("No purge is waiting for confirmation."));
    }

    @Test
    void mistakesAreAnsweredAndNothingIsStaged() {
        server = TestServer.start(dir);
        // A purge without t: is refused, and the other filter errors carry the same wording as
        // lookup's.
        assertTrue(server.run("/justlogs purge a:block").contains("A purge needs an age, e.g. /justlogs purge t:30d."));
        assertTrue(server.run("/justlogs purge t:zz").contains("Invalid time: zz"));
        assertTrue(server.run("/justlogs purge foo").contains("Unknown parameter: foo"));
        assertTrue(server.run("/justlogs purge :x t:1d").contains("Unknown parameter: :x"));
        // An empty t: value and an unknown action are only checked to name the offending token in
        // the answer.
        assertTrue(server.run("/justlogs purge t: w:world").contains("t:"));
        assertTrue(server.run("/justlogs purge t:1d a:nothing").contains("nothing"));
        String out = server.run("/justlogs purge confirm");
        assertTrue(out.contains("No purge is waiting for confirmation."), out);
        // A player's staged purge is his own; the console cannot confirm it.
        assertTrue(server.run("as Steve /justlogs purge t:1d").contains("[Steve] [JustLogs] Delete logs matching t:1d?"));
        // Steve staged his own purge, so the console finds nothing waiting: a staged purge is kept
        // per sender.
        assertTrue(server.run("/justlogs purge confirm").contains("No purge is waiting"));
    }

    @Test
    void categoriesAndWorldLimitThePurge() {
        server = TestServer.start(dir);
        // Stone and chat land in world, Steve then moves to world_nether for the netherrack, and
        // the final wait ages every row past t:1s.
        server.settle("place Steve world 1 64 1 minecraft:stone", "chat Steve hello there", "wait 100",
                "move Steve world_nether 0 64 0", "place Steve world_nether 2 64 2 minecraft:netherrack",
                "wait 2100");

        // Another world, an unknown world and another category leave the blocks of world alone.
        assertTrue(server.settle("/justlogs purge t:1s a:+block w:nowhere", "/justlogs purge confirm")
                .contains("Purged 0 rows"));
        // Only the chat line in world goes; the staging prompt echoes the category filter in its
        // short form, a:1cat.
        String chat = server.settle("/justlogs purge t:1s a:chat w:world", "/justlogs purge confirm");
        assertTrue(chat.contains("matching t:1s a:1cat w:world?") && chat.contains("Purged 1 rows"), chat);
        // Placements and breaks in world_nether cover just the netherrack, leaving the stone in
        // world, as the lookup below confirms.
        assertTrue(server.settle("/justlogs purge t:1s a:+block,-block w:world_nether", "/justlogs purge confirm")
                .contains("Purged 1 rows"));

        String left = server.settle("/justlogs lookup u:Steve r:#global a:block,chat");
        assertTrue(left.contains("placed stone (1/64/1)"), left);
        assertFalse(left.contains("netherrack") || left.contains("hello there"), left);
    }

    @Test
    void retentionPurgeRemovesRowsOlderThanTheSetDays() throws Exception {
        // Retention starts at 0 days, which keeps every row.
        server = TestServer.start(dir, "purge.retention-days", 0);
        server.settle("place Steve world 1 64 1 minecraft:stone", "place Steve world 2 64 1 minecraft:dirt");
        // The Context from the loaded plugin gives direct access to the database and the purge
        // job, so the test can back-date rows and run retention without waiting for its schedule.
        Context ctx = ((JustLogs) Bukkit.getPluginManager().getPlugin("JustLogs")).context();
        assertNotNull(ctx);
        // The stone was placed two days ago.
        ctx.db.call(c -> {
            // Moves only the stone's row at x = 1 back by 2 * 86400 = 172800 seconds; the dirt at
            // x = 2 keeps its time.
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + Migrations.table("block")
                    + " SET time = time - 2 * 86400 WHERE x = 1")) {
                return ps.executeUpdate();
            }
        });

        // Retention 0 keeps everything.
        ctx.purge.runRetention();
        assertTrue(server.settle("/justlogs lookup u:Steve t:5d").contains("stone (1/64/1)"));

        // A reload sets 1 day; the next run removes the stone only.
        Path config = server.dataFolder.resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("retention-days: 0", "retention-days: 1"));
        server.run("/justlogs reload");
        // With 1 day set, the stone at about two days old falls past the cutoff and the fresh dirt
        // stays; settle() with no commands then collects the log line.
        ctx.purge.runRetention();
        String log = server.settle();
        assertTrue(log.contains("Retention purge removed 1 rows older than 1 days"), log);
        String left = server.settle("/justlogs lookup u:Steve t:5d");
        assertTrue(left.contains("dirt (2/64/1)"), left);
        assertFalse(left.contains("stone"), left);
    }
}
