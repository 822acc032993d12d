package me.fennoto.justlogs.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HopperListenerTest {

    @TempDir
    Path dir;

    private TestServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * A hopper under a chest of dirt pushes into a chest Steve has open; another picks up gold.
     * pause lets Steve's click settle before the hopper moves (without the hopper listener, a move
     * within the tick of a click counts as the player's).
     */
    private void play(boolean pause) {
        server.settle("set world 2 64 2 minecraft:hopper[facing=east]", "set world 3 64 2 minecraft:chest",
                "set world 2 65 2 minecraft:chest", "give world 2 65 2 dirt 3",
                "give world 2 64 2 redstone 5", "give Steve stone 10",
                "open Steve world 3 64 2", "click Steve 54 left", pause ? "wait 100" : "", "hopper move world 2 64 2",
                // Stone down on the slot the redstone came into: the redstone goes to Steve.
                "click Steve 0 left", "close Steve",
                "set world 6 64 2 minecraft:hopper", "move Steve world 6 65 2", "give Steve gold_ingot 2",
                "drop Steve gold_ingot 2", "hopper pickup world 6 64 2");
    }

    @Test
    void hopperMovesAndPlayerClicksOnOneChestAreSeparateRecords() {
        server = TestServer.start(dir, "logging.hoppers", true);
        play(false);
        assertEquals("world 3 64 2 chest: 0=stone x10\nworld 2 64 2 hopper: 0=redstone x4, 1=dirt x1\n",
                server.run("inv world 3 64 2", "inv world 2 64 2"));

        String found = server.settle("/justlogs lookup a:container r:#global");
        for (String line : new String[] {
                "#hopper took 1x redstone from hopper (2/64/2)", "#hopper put 1x redstone into chest (3/64/2)",
                "#hopper took 1x dirt from chest (2/65/2)", "#hopper put 1x dirt into hopper (2/64/2)",
                "Steve put 10x stone into chest (3/64/2)", "Steve took 1x redstone from chest (3/64/2)",
                "#hopper put 2x gold ingot into hopper (6/64/2)"}) {
            assertTrue(found.contains(line), line + "\n" + found);
        }
        assertEquals(7, found.split(" ago ", -1).length - 1, found);
    }

    @Test
    void withHopperLoggingOffOnlyThePlayerIsLogged() {
        server = TestServer.start(dir);
        play(true);
        String found = server.settle("/justlogs lookup a:container r:#global");
        assertTrue(found.contains("Steve put 10x stone into chest (3/64/2)"), found);
        assertTrue(found.contains("Steve took 1x redstone from chest (3/64/2)"), found);
        assertEquals(2, found.split(" ago ", -1).length - 1, found);
    }
}
