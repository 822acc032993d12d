/*
 * Checks click logging for doors, levers, buttons, pressure plates and opened containers. It also
 * checks what is left out: a repeat click on the same block within a second, clicks on plain
 * blocks, left clicks, and clicks by a player in inspector mode. count works out the number of
 * records by counting occurrences of " ago " in the lookup output.
 */
package me.fennoto.justlogs.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InteractListenerTest {

    @TempDir
    Path dir;

    private TestServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.close();
        }
    }

    private static int count(String text) {
        // With a limit of -1, split keeps trailing empty pieces, so a match at the very end of the
        // text still counts, and the number of pieces minus one equals the number of matches.
        return text.split(" ago ", -1).length - 1;
    }

    @Test
    void doorsLeversButtonsPlatesAndOpenedContainersAreLogged() {
        server = TestServer.start(dir);
        // Both door halves are placed, but only the lower half is clicked, and it is logged once
        // as oak door.
        server.settle("set world 1 64 1 minecraft:oak_door[half=lower]", "set world 1 65 1 minecraft:oak_door[half=upper]",
                "set world 2 64 1 minecraft:lever", "set world 3 64 1 minecraft:stone_button",
                "set world 4 64 1 minecraft:stone_pressure_plate", "set world 5 64 1 minecraft:chest",
                "rclick Steve world 1 64 1 north", "rclick Steve world 2 64 1 up", "rclick Steve world 3 64 1 up",
                "step Steve world 4 64 1", "rclick Steve world 5 64 1 up", "close Steve");

        String clicks = server.settle("/justlogs lookup a:click r:#global");
        for (String line : new String[] {"Steve used oak door (1/64/1)", "Steve used lever (2/64/1)",
                "Steve used stone button (3/64/1)", "Steve used stone pressure plate (4/64/1)",
                "Steve opened chest (5/64/1)"}) {
            assertTrue(clicks.contains(line), line + "\n" + clicks);
        }
        String opens = server.settle("/justlogs lookup a:container-open r:#global");
        // container-open narrows the result to the chest alone, while the click action also
        // includes the open.
        assertTrue(opens.contains("Steve opened chest (5/64/1)") && count(opens) == 1, opens);
        String typo = server.run("/justlogs lookup a:clik r:#global");
        assertTrue(typo.contains("Unknown action: clik."), typo);
    }

    @Test
    void repeatsWithinASecondPlainBlocksLeftClicksAndInspectingPlayersAreNotLogged() {
        server = TestServer.start(dir);
        server.settle("set world 2 64 1 minecraft:lever", "set world 6 64 1 minecraft:stone",
                "rclick Steve world 2 64 1 up", "rclick Steve world 2 64 1 up", "lclick Steve world 2 64 1",
                "rclick Steve world 6 64 1 up",
                "as Steve /justlogs inspect", "wait 1100", "rclick Steve world 2 64 1 up",
                "as Steve /justlogs inspect");
        // Both clicks flipped the lever; the inspecting click did not.
        assertEquals("world 2 64 1 minecraft:lever[face=wall,facing=north,powered=false]\n",
                server.run("block world 2 64 1"));
        String clicks = server.settle("/justlogs lookup a:click r:#global");
        // One record: the second right-click came within a second of the first, the left click and
        // the plain stone are not logged, and the inspecting click after the 1100 ms wait was
        // skipped.
        assertTrue(clicks.contains("Steve used lever (2/64/1)") && count(clicks) == 1, clicks);

        // This click also comes more than a second after the first, so it is logged as a second
        // record.
        server.settle("rclick Steve world 2 64 1 up");
        clicks = server.settle("/justlogs lookup a:click r:#global");
        assertEquals(2, count(clicks), clicks);
    }
}
