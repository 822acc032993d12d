/*
 * Checks logging for blocks and entities that hold a single item, namely lecterns, jukeboxes, item
 * frames and armor stands, as players put items in and take them out. The second test covers an
 * armor stand slot swap and an empty take. It also shows that turning logging.containers off
 * removes both the container records and the item records, while the world changes themselves
 * still happen.
 */
package me.fennoto.justlogs.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HolderListenerTest {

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
    void lecternsJukeboxesFramesAndStandsLogWhatIsPutInAndTaken() {
        server = TestServer.start(dir);
        // The book sits in the first slot, so the lectern click places it. hold 1 selects the
        // disc, the first jukebox click inserts it and the second click ejects it.
        server.settle("set world 3 64 3 minecraft:lectern", "set world 4 64 3 minecraft:jukebox",
                "give Steve written_book 1", "give Steve music_disc_cat 1", "give Steve diamond 1",
                "rclick Steve world 3 64 3 up", "lectern take Steve world 3 64 3",
                "hold Steve 1", "rclick Steve world 4 64 3 up", "rclick Steve world 4 64 3 up",
                "spawn world 7 65 3 item_frame", "frame put Steve world 7 65 3 diamond",
                "frame take Steve world 7 65 3",
                "spawn world 8 64 3 armor_stand", "give Steve diamond_helmet 1",
                "stand put Steve world 8 64 3 head diamond_helmet", "stand take Steve world 8 64 3 head");
        assertEquals("Steve: 0=written_book x1, 1=diamond_helmet x1; cursor: empty\n",
                server.run("inv Steve"));

        // Both actions are queried because the frame and stand records are found under item, as
        // the second test shows.
        String found = server.settle("/justlogs lookup r:#global a:container,item");
        for (String line : new String[] {
                "Steve put 1x written book into lectern (3/64/3)", "Steve took 1x written book from lectern (3/64/3)",
                "Steve put 1x music disc cat into jukebox (4/64/3)", "Steve took 1x music disc cat from jukebox (4/64/3)",
                "Steve put into a frame 1x diamond (7/65/3)", "Steve took from a frame 1x diamond (7/65/3)",
                "Steve put on an armor stand 1x diamond helmet (8/64/3)",
                "Steve took from an armor stand 1x diamond helmet (8/64/3)"}) {
            assertTrue(found.contains(line), line + "\n" + found);
        }
        // A near miss of an action name is reported as unknown.
        String typo = server.run("/justlogs lookup r:#global a:stand-tak");
        assertTrue(typo.contains("Unknown action: stand-tak."), typo);
    }

    @Test
    void standSwapsLogBothItemsUnchangedUsesNothingAndTheContainersSwitchGatesAll() {
        server = TestServer.start(dir);
        server.settle("spawn world 8 64 3 armor_stand", "give Steve diamond_helmet 1", "give Steve pumpkin 1",
                "stand put Steve world 8 64 3 head diamond_helmet", "hold Steve 1",
                "stand put Steve world 8 64 3 head pumpkin",
                // Nothing on the chest slot: nothing to take.
                "stand take Steve world 8 64 3 chest");
        String found = server.settle("/justlogs lookup r:#global a:item");
        assertTrue(found.contains("Steve took from an armor stand 1x diamond helmet (8/64/3)"), found);
        assertTrue(found.contains("Steve put on an armor stand 1x pumpkin (8/64/3)"), found);
        // Three records: the first helmet put, and the swap logged as the helmet taken plus the
        // pumpkin put. The take from the empty chest slot adds none.
        assertEquals(3, found.split(" ago ", -1).length - 1, found);
        // The server is closed here because stop only closes the server the field holds at the
        // end.
        server.close();

        // The subfolder keeps this server's log apart from the first run's.
        server = TestServer.start(dir.resolve("off"), "logging.containers", false);
        server.settle("set world 2 64 2 minecraft:chest", "set world 3 64 3 minecraft:lectern",
                "give Steve written_book 1", "give Steve stone 5", "rclick Steve world 3 64 3 up",
                "open Steve world 2 64 2", "click Steve 55 shift", "close Steve", "give Steve stone 1",
                "spawn world 7 65 3 item_frame", "frame put Steve world 7 65 3 stone");
        // The lectern and the chest still hold their items, so only the logging stopped, not the
        // actions.
        assertEquals("world 3 64 3 lectern: 0=written_book x1\nworld 2 64 2 chest: 0=stone x5\n",
                server.run("inv world 3 64 3", "inv world 2 64 2"));
        String none = server.settle("/justlogs lookup r:#global a:container,item");
        // The stone put into the frame is an item record, and it is missing as well.
        assertTrue(none.contains("No results for"), none);
    }
}
