/*
 * Drives a scripted test server through player block events, then checks what the lookup command
 * reports and what a rollback puts back. Each test starts a fresh server in a temporary folder and
 * feeds it event lines with settle. It then reads the lookup or rollback reply as plain text and
 * inspects world cells with block.
 */
package me.fennoto.justlogs.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerBlockListenerTest {

    @TempDir
    Path dir;

    private TestServer server;

    /**
     * Closes whichever server the test left open, even after a failed assertion; the null check
     * covers a test that threw before start returned.
     */
    @AfterEach
    void stop() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    void placesBreaksAndBucketsAreFoundAndRolledBack() {
        // The server keeps its data in the JUnit temporary directory, so each test begins with an
        // empty database.
        server = TestServer.start(dir);
        // Steve's stone at 9/64/9 is a control record: the rollback below matches u:Alex only, so
        // that stone must stay.
        server.settle("join Alex world 0 64 0",
                "place Alex world 1 64 1 minecraft:oak_stairs[facing=east]",
                "multiplace Alex world 3 64 1 minecraft:oak_door[half=lower] 3 65 1 minecraft:oak_door[half=upper]",
                "break Alex world 5 63 5",
                "bucket empty Alex world 6 64 6 water",
                "bucket empty Alex world 7 64 7 lava",
                "bucket fill Alex world 7 64 7",
                "place Steve world 9 64 9 minecraft:stone");

        // #verbose adds the before -> after block states that later checks read, such as "air ->
        // oak_door[".
        String found = server.settle("/justlogs lookup u:Alex t:1h #verbose");
        assertTrue(found.contains("Alex placed oak stairs (1/64/1)"), found);
        // Each cell of a multi-block place is its own record.
        assertTrue(found.contains("Alex placed oak door (3/64/1)") && found.contains("Alex placed oak door (3/65/1)"), found);
        // The upper door half keeps its block state properties in the verbose line.
        assertTrue(found.contains("air -> oak_door[") && found.contains("half=upper"), found);
        assertTrue(found.contains("Alex broke stone (5/63/5)"), found);
        assertTrue(found.contains("Alex emptied a bucket of water (6/64/6)"), found);
        // The fill at 7/64/7 is reported with the fluid the earlier empty put there.
        assertTrue(found.contains("Alex filled a bucket with lava (7/64/7)"), found);
        assertTrue(found.contains("lava[level=0] -> air"), found);
        // "Page 1/1" shows that every record of Alex fits on one page.
        assertTrue(found.contains("Page 1/1"), found);
        // A mistyped action is answered, not looked up.
        assertTrue(server.settle("/justlogs lookup u:Alex a:plase").contains("Unknown action: plase."));

        String rb = server.settle("/justlogs rollback u:Alex t:1h");
        // Six is a count of cells, not records: 1/64/1, 3/64/1, 3/65/1, 5/63/5, 6/64/6 and 7/64/7,
        // where the lava empty and fill share one cell.
        assertTrue(rb.contains("Done: 6 blocks"), rb);
        assertTrue(server.block(1, 64, 1).endsWith("minecraft:air"));
        assertTrue(server.block(3, 65, 1).endsWith("minecraft:air"));
        // Undoing the break puts the stone back at 5/63/5.
        assertTrue(server.block(5, 63, 5).endsWith("minecraft:stone"));
        assertTrue(server.block(6, 64, 6).endsWith("minecraft:air"));
        assertTrue(server.block(7, 64, 7).endsWith("minecraft:air"));
        // Steve's stone stands, because the rollback matched Alex only.
        assertTrue(server.block(9, 64, 9).endsWith("minecraft:stone"));
    }

    @Test
    void destroysFollowANearbyBreakAndCausesAreKeptWhileTheirLoggingIsOff() {
        // The extra arguments are config overrides; with logging.buckets off, bucket use gets no
        // record of its own.
        server = TestServer.start(dir, "logging.buckets", false);
        server.settle("join Alex world 0 64 0",
                "sign place Steve world 4 64 4 minecraft:oak_sign Keep|me",
                "set world 5 64 4 minecraft:torch",
                // the sign loses its support; the stone beside the break goes next, and the torch on it
                "break Alex world 4 63 4",
                "destroy world 5 63 4",
                // nothing broken nearby
                "set world 20 64 20 minecraft:torch",
                "destroy world 20 63 20",
                // the bucket is not logged but its flow still belongs to Alex
                "set world 32 64 30 minecraft:torch",
                "bucket empty Alex world 30 64 30 lava",
                "flow world 30 64 30 east", "flow world 31 64 30 east");

        String alex = server.settle("/justlogs lookup u:Alex t:1h");
        assertTrue(alex.contains("Alex broke oak sign (4/64/4)"), alex);
        assertTrue(alex.contains("Alex broke stone (5/63/4)"), alex);
        assertTrue(alex.contains("Alex broke torch (5/64/4)"), alex);
        // The torch at 32/64/30 lies in the path of the two east flows from 30/64/30, so its loss
        // is credited to Alex, who emptied the lava.
        assertTrue(alex.contains("Alex flowed lava (32/64/30)"), alex);
        // No "emptied" record exists, although the flow kept Alex as its cause.
        assertFalse(alex.contains("emptied"), alex);
        // Changes with no nearby player break fall to #nature, searched here with r:#global.
        String nature = server.settle("/justlogs lookup u:#nature r:#global t:1h");
        assertTrue(nature.contains("#nature broke torch (20/64/20)"), nature);
        assertTrue(nature.contains("#nature broke stone (20/63/20)"), nature);

        // The destroyed sign comes back with its text.
        assertTrue(server.settle("/justlogs rollback u:Alex t:1h a:break").contains("Done: 4 blocks"));
        // The four blocks are 4/63/4, the sign above it, the stone at 5/63/4 and the torch on that
        // stone; the sign's front returns as four bar-separated lines, the last two empty.
        assertTrue(server.block(4, 64, 4).contains("front=\"Keep|me||\""), server.block(4, 64, 4));
        // The torch placed with set comes back on the restored stone.
        assertTrue(server.block(5, 64, 4).endsWith("minecraft:torch"));
    }
}
