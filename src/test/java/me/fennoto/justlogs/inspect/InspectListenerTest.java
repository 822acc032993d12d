/*
 * Checks inspect mode: after /justlogs inspect, Steve's clicks on blocks, a sign, a chest, an item
 * frame and an armor stand answer with the logged history of that spot instead of acting. The
 * first test records block and holder state with block and inv before inspecting and compares it
 * afterwards, to show that no click changed anything. The second test checks that both halves of a
 * double chest give the same history.
 */
package me.fennoto.justlogs.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InspectListenerTest {

    @TempDir
    Path dir;

    private TestServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    void clicksWhileInspectingAnswerWithHistoryAndChangeNothing() {
        server = TestServer.start(dir);
        // Seeds rows of each kind: a stone, a sign with two lines, the lower half of a door, four
        // dirt taken from a chest, a diamond put into a frame and a helmet put on a stand.
        server.settle("place Steve world 10 64 3 minecraft:stone",
                "sign place Steve world 9 64 3 minecraft:oak_sign hello|world",
                "place Steve world 1 64 1 minecraft:oak_door[half=lower]",
                "set world 5 64 1 minecraft:chest", "give world 5 64 1 dirt 4",
                "open Steve world 5 64 1", "click Steve 0 shift", "close Steve",
                "spawn world 7 65 3 item_frame", "give Steve diamond 1", "frame put Steve world 7 65 3 diamond",
                "spawn world 8 64 3 armor_stand", "give Steve diamond_helmet 1",
                "hold Steve 1", "stand put Steve world 8 64 3 head diamond_helmet");
        // This snapshot holds the door's open=false, the frame's diamond and the stand's helmet,
        // and is compared unchanged at the end.
        String before = server.run("block world 1 64 1", "inv world 5 64 1", "inv world 7 65 3", "inv world 8 64 3");
        assertTrue(before.contains("open=false") && before.contains(": diamond x1")
                && before.contains("head=diamond_helmet x1"), before);
        server.run("as Steve /justlogs inspect");

        // Breaking starts with a left click: it answers and the block stays.
        String stone = server.settle("break Steve world 10 64 3");
        assertTrue(stone.contains("[Steve] [JustLogs] History of 10 64 3 in world:"), stone);
        assertTrue(stone.contains("Steve placed stone (10/64/3)"), stone);
        // A right click answers for the space beyond the face clicked: here the door's.
        String beyond = server.settle("rclick Steve world 1 63 1 up");
        assertTrue(beyond.contains("Steve placed oak door (1/64/1)"), beyond);
        String sign = server.settle("rclick Steve world 9 64 3 up");
        assertTrue(sign.contains("[Steve] [JustLogs] History of 9 64 3 in world:"), sign);
        assertTrue(sign.contains("hello | world"), sign);
        String chest = server.settle("rclick Steve world 5 64 1 up");
        assertTrue(chest.contains("Steve took 4x dirt from chest (5/64/1)"), chest);
        // The north face of the door at 1 64 1 points to 1 64 0, which has no rows, and the door
        // itself must stay shut.
        String door = server.settle("rclick Steve world 1 64 1 north");
        assertTrue(door.contains("[Steve] [JustLogs] Nothing logged at 1 64 0."), door);
        // Hitting the frame answers with its history and leaves the diamond in place.
        String frame = server.settle("hit Steve world 7 65 3 item_frame");
        assertTrue(frame.contains("Steve put into a frame 1x diamond (7/65/3)"), frame);
        String stand = server.settle("use Steve world 8 64 3 armor_stand", "stand take Steve world 8 64 3 head");
        assertTrue(stand.contains("Steve put on an armor stand 1x diamond helmet (8/64/3)"), stand);
        // One click on a holder fires several events, and answers once.
        assertEquals(1, TestServer.count(stand, "History of 8 64 3"), stand);

        // Nothing moved: the door stayed shut, the chest did not open, the holders kept their items.
        assertEquals("error: click: Steve has no open inventory\n", server.run("click Steve 0 left"));
        // The exact same output as before the clicks shows that the door, chest, frame and stand
        // are all unchanged.
        assertEquals(before, server.run("block world 1 64 1", "inv world 5 64 1", "inv world 7 65 3",
                "inv world 8 64 3"));
        // The stone Steve tried to break at the start is still there.
        assertEquals("world 10 64 3 minecraft:stone\n", server.run("block world 10 64 3"));
    }

    @Test
    void eitherHalfOfADoubleChestAnswersForTheWholeChest() {
        server = TestServer.start(dir);
        // A left half at x 5 and a right half at x 6 form one double chest facing north, and
        // Steve's eight stone go into it before inspecting.
        server.settle("set world 5 64 2 minecraft:chest[type=left,facing=north]",
                "set world 6 64 2 minecraft:chest[type=right,facing=north]", "give Steve stone 8",
                // Slot 40 is in the second half of the double chest.
                "open Steve world 5 64 2", "click Steve 81 left", "click Steve 40 left", "close Steve",
                "as Steve /justlogs inspect");
        String left = server.settle("rclick Steve world 5 64 2 up");
        String right = server.settle("rclick Steve world 6 64 2 up");
        assertTrue(left.contains("Steve put 8x stone into chest ("), left);
        // Removing the "Ns ago" ages, which can differ between the two clicks, leaves output that
        // must match exactly.
        assertEquals(left.replaceAll("\\d+s ago", ""), right.replaceAll("\\d+s ago", ""));
    }
}
