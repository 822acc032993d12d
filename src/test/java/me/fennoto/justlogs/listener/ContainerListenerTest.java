/*
 * Exercises container logging end to end against a scripted test server. Players move items in and
 * out of single and double chests through raw slot clicks, and the logged records are then checked
 * through lookup, inspect, rollback and restore, together with the chest contents those leave
 * behind. The file also covers chests destroyed by an explosion coming back with their items, two
 * players editing one open chest at the same time, and a world in the worlds blacklist producing
 * no records.
 */
package me.fennoto.justlogs.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContainerListenerTest {

    @TempDir
    Path dir;

    /**
     * Set by each test and closed by stop, so a failing assertion still shuts the server down.
     */
    private TestServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    void chestAndDoubleChestUseIsLookedUpInspectedRolledBackAndRestored() {
        server = TestServer.start(dir);
        // Raw slots: a single chest's 27 slots, then the player's storage, then the hotbar (54 for
        // a single chest, 81 for a double one).
        server.settle("set world 2 64 2 minecraft:chest",
                "set world 5 64 2 minecraft:chest[type=left,facing=north]",
                "set world 6 64 2 minecraft:chest[type=right,facing=north]",
                "give world 2 64 2 dirt 10", "give Steve stone 32",
                "open Steve world 2 64 2", "click Steve 54 shift", "click Steve 0 shift", "close Steve",
                "give Steve oak_log 5",
                "open Steve world 5 64 2", "click Steve 82 left", "click Steve 40 left", "close Steve");

        String found = server.settle("/justlogs lookup a:container r:#global");
        assertTrue(found.contains("Steve put 32x stone into chest (2/64/2)"), found);
        assertTrue(found.contains("Steve took 10x dirt from chest (2/64/2)"), found);
        // Both halves of the double chest log under one position.
        assertEquals(1, TestServer.count(found, "Steve put 5x oak log into chest ("), found);
        // Three records in all: two at 2/64/2 and one for the double chest, so neither half
        // produced a duplicate.
        assertEquals(3, TestServer.count(found, " ago "), found);
        // A misspelled action name is rejected with a message that names it, instead of quietly
        // matching nothing.
        String typo = server.run("/justlogs lookup a:contaner r:#global");
        assertTrue(typo.contains("Unknown action: contaner."), typo);

        // Inspecting each half of the double chest prints the one oak-log record, so it appears
        // twice in the combined output.
        String inspected = server.settle("as Steve /justlogs inspect", "rclick Steve world 2 64 2 up",
                "wait 300", "rclick Steve world 5 64 2 up", "wait 300", "rclick Steve world 6 64 2 up",
                "as Steve /justlogs inspect");
        assertTrue(inspected.contains("[Steve] [JustLogs] History of 2 64 2 in world:"), inspected);
        assertTrue(inspected.contains("Steve took 10x dirt from chest (2/64/2)"), inspected);
        assertEquals(2, TestServer.count(inspected, "Steve put 5x oak log into chest ("), inspected);

        // Rollback undoes all three records: the stone leaves the single chest, the dirt goes back
        // into slot 0, and the oak logs leave the double chest.
        String back = server.settle("/justlogs rollback a:container r:#global t:1h");
        assertTrue(back.contains("Done: 3 items"), back);
        assertEquals(List.of("world 2 64 2 chest: 0=dirt x10", "world 5 64 2 chest: empty"),
                server.run("inv world 2 64 2", "inv world 5 64 2").lines().toList());

        // Restore puts items back in their original slots: the stone returns to slot 1, where it
        // landed next to the dirt in slot 0, and the dirt is taken out again.
        String again = server.settle("/justlogs restore a:container r:#global t:1h");
        assertTrue(again.contains("Done: 3 items"), again);
        assertEquals(List.of("world 2 64 2 chest: 1=stone x32", "world 5 64 2 chest: 0=oak_log x5"),
                server.run("inv world 2 64 2", "inv world 5 64 2").lines().toList());
    }

    @Test
    void blownUpChestsComeBackWithTheirContents() {
        server = TestServer.start(dir);
        server.settle("set world 10 64 10 minecraft:chest",
                "give world 10 64 10 diamond 3", "give world 10 64 10 diamond_sword 1 Excalibur",
                "set world 12 64 10 minecraft:chest[type=left,facing=north]",
                "set world 13 64 10 minecraft:chest[type=right,facing=north]",
                "give world 12 64 10 iron_ingot 64", "give world 12 64 10 iron_ingot 64");
        // Slots 27 and up are the other half's own inventory.
        server.settle("open Steve world 12 64 10", "click Steve 0 left", "click Steve 30 left", "close Steve",
                "creeper explode world 11 65 10 3");
        // The blast removed the chest block, so its items can only come back through what was
        // logged.
        assertEquals("world 12 64 10 minecraft:air\n", server.run("block world 12 64 10"));

        // Rolling back the creeper's changes rebuilds both chests and their contents.
        String back = server.settle("/justlogs rollback u:#creeper r:#global t:1h");
        assertTrue(back.contains("Done:"), back);
        String contents = server.run("inv world 10 64 10", "inv world 12 64 10", "block world 13 64 10");
        // Slot 30 holds the stack moved from slot 0 before the blast, and the sword keeps its
        // custom name, so the chest returns as it stood just before the explosion.
        assertEquals(List.of("world 10 64 10 chest: 0=diamond x3, 1=diamond_sword x1 \"Excalibur\"",
                "world 12 64 10 chest: 1=iron_ingot x64, 30=iron_ingot x64",
                "world 13 64 10 minecraft:chest[facing=north,type=right,waterlogged=false]"),
                contents.lines().toList());
    }

    @Test
    void eachPlayerIsCreditedWithTheirOwnChangesAndBlacklistedWorldsAreSkipped() {
        server = TestServer.start(dir, "logging.worlds-blacklist", List.of("world_nether"));
        server.settle("join Alex world 1 64 0",
                "set world 2 64 2 minecraft:chest", "give world 2 64 2 stone 20", "give world 2 64 2 dirt 4",
                "set world_nether 2 64 2 minecraft:chest", "give world_nether 2 64 2 stone 20",
                "give Alex gold_ingot 6",
                // Both players have the chest open; their clicks follow one another.
                "open Steve world 2 64 2", "open Alex world 2 64 2",
                "click Steve 0 shift", "click Alex 54 left", "drag Alex 10 11 12", "close Alex",
                // A click on an empty slot with nothing held changes nothing.
                "click Steve 20 left", "close Steve",
                "move Steve world_nether 0 64 0", "open Steve world_nether 2 64 2", "click Steve 0 shift",
                "close Steve");
        // The stone count is 40, 20 from each chest, because the click in world_nether still moved
        // its stone even though that click was not logged.
        assertEquals("Steve: 0=stone x40; cursor: empty\n", server.run("inv Steve"));

        String found = server.settle("/justlogs lookup a:container r:#global");
        assertTrue(found.contains("Steve took 20x stone from chest (2/64/2)"), found);
        // Alex picked up the gold from slot 54 and dragged it across three chest slots, and this
        // is logged as one put of 6.
        assertTrue(found.contains("Alex put 6x gold ingot into chest (2/64/2)"), found);
        // Only two records: the click on an empty slot changed nothing, and the world_nether chest
        // is in the blacklist.
        assertEquals(2, TestServer.count(found, " ago "), found);
    }
}
