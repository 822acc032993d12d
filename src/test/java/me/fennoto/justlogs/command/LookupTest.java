/*
 * Drives the lookup, near and page commands through a TestServer started in a temporary folder,
 * feeding scripted player actions and checking the chat text that comes back. Each test starts its
 * own server and the AfterEach hook closes it, and play() seeds the rows that the first two tests
 * query. Result lines are counted by the " ago " that each one carries. Malformed queries go
 * through run and must never print "Searching", while queries that reach the database go through
 * settle.
 */
package me.fennoto.justlogs.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LookupTest {

    @TempDir
    Path dir;

    private TestServer server;

    @AfterEach
    void stop() {
        // server is still null if TestServer.start threw, and the check keeps close from adding a
        // NullPointerException to that failure.
        if (server != null) {
            server.close();
        }
    }

    /** Steve and Alex change blocks and Steve chats; the second at 3 63 3 is a break. */
    private void play() {
        // Only Alex joins here; Steve needs no join line because he is already present, and the
        // break at 3 63 3 is reported as stone, so a stone block stood there.
        server.settle("join Alex world 0 64 0",
                "place Steve world 1 64 1 minecraft:stone",
                "place Steve world 2 64 1 minecraft:oak_planks",
                "break Alex world 3 63 3",
                "place Alex world 30 64 30 minecraft:dirt",
                "chat Steve hello diamonds everyone");
    }

    @Test
    void looksUpByEachFilterCountsAndNear() {
        server = TestServer.start(dir);
        play();

        String users = server.settle("/justlogs lookup u:Steve,Alex t:1h");
        assertTrue(users.contains("Results for u:Steve,Alex t:1h:"), users);
        // Four result lines are expected for this query; the #count query below reports five block
        // and chat rows for the same two users.
        assertEquals(4, TestServer.count(users, " ago "), users);
        assertTrue(users.contains("Alex broke stone (3/63/3)"), users);

        // u:!Alex excludes a user rather than selecting one, r:#global lifts the radius limit,
        // b:stone narrows to one block, and #verbose adds the before and after states such as air
        // -> stone.
        String excluded = server.settle("/justlogs lookup u:!Alex r:#global b:stone #verbose");
        assertTrue(excluded.contains("Steve placed stone (1/64/1)"), excluded);
        assertTrue(excluded.contains("air -> stone"), excluded);
        assertFalse(excluded.contains("Alex broke"), excluded);

        // a:+block keeps placements only, so Alex's break is absent, and r:10 around 0,64,0
        // reaches 2/64/1 but not the dirt at 30/64/30, which lies 30 blocks off on both x and z.
        String placed = server.settle("/justlogs lookup a:+block w:world r:10 at:0,64,0");
        assertTrue(placed.contains("Steve placed oak planks (2/64/1)"), placed);
        assertFalse(placed.contains("broke") || placed.contains("dirt"), placed);

        String keyword = server.settle("/justlogs lookup k:diamonds t:1h");
        assertTrue(keyword.contains("Steve said hello diamonds everyone"), keyword);

        String counts = server.settle("/justlogs lookup u:Steve,Alex a:block,chat #count");
        // No t: was given, so the echoed query gains the default t:3d; the four block rows are
        // Steve's two placements, Alex's break and his dirt, plus one chat row.
        assertTrue(counts.contains("5 results for u:Steve,Alex t:3d a:block,chat #count."), counts);
        assertTrue(counts.contains("- Blocks: 4") && counts.contains("- Chat: 1"), counts);

        // Run as Steve, near takes his position with radius 3, and its answer goes to him, as the
        // [Steve] prefix shows.
        String near = server.settle("as Steve /justlogs near 3");
        assertTrue(near.contains("[Steve] [JustLogs] Results for t:3d r:3:"), near);
        assertEquals(3, TestServer.count(near, " ago "), near);
        assertFalse(near.contains("30/64/30"), near);

        String none = server.settle("/justlogs lookup e:zombie r:#global");
        // The no-results message echoes the query with the default time first and the given tokens
        // after it.
        assertTrue(none.contains("No results for t:3d r:#global e:zombie."), none);
    }

    @Test
    void pagesWalkAMixedResultInOrderOnly() {
        // With two rows per page, Steve's three block and chat rows fill page 1 with two lines and
        // page 2 with one.
        server = TestServer.start(dir, "lookup.page-size", 2);
        play();

        String first = server.settle("/justlogs lookup u:Steve a:block,chat");
        // The arrow on the side with no page is shown without a command, and the other arrow
        // carries the command for the neighbouring page.
        assertTrue(first.contains("Page 1/2  [«] [/justlogs page 2 »]"), first);
        assertEquals(2, TestServer.count(first, " ago "), first);
        String second = server.settle("/justlogs page 2");
        assertTrue(second.contains("Page 2/2  [« /justlogs page 1] [»]"), second);
        String all = first + second;
        // Each of Steve's three rows is shown once across the two pages.
        for (String row : List.of("said hello", "placed stone", "placed oak planks")) {
            assertEquals(1, TestServer.count(all, row), all);
        }
        assertTrue(server.run("/justlogs page 3").contains("There are only 2 pages."));

        // This new lookup has five rows, which at two per page makes 3 pages, yet page 3 is
        // refused because page 2 has not been visited since the lookup ran.
        server.settle("/justlogs lookup u:Steve,Alex a:block,chat");
        String jump = server.run("/justlogs page 3");
        assertTrue(jump.contains("Page 3 cannot be reached yet; go through the pages in order."), jump);
        // The player has no lookup of his own to page through.
        assertTrue(server.run("as Steve /justlogs page 2").contains("No recent lookup"));
    }

    @Test
    void refusesBadTokensScopesAndPermissionsWithTheirMessages() {
        server = TestServer.start(dir);
        // Each pair holds the query tokens and the message that must appear; t:1h alone names no
        // scope, and r:5 from the console has no position to centre on.
        String[][] cases = {
            {"foo", "Unknown parameter: foo (see /justlogs help params)."},
            {"u:Steve #bogus", "Unknown flag: #bogus."},
            {"u:Steve t:xyz", "Invalid time: xyz"},
            {"u:Steve t:1h-", "Invalid time: 1h-"},
            {"r:100001", "Invalid radius: 100001."},
            {"u:Steve a:block,nope", "Unknown action: nope."},
            {"u:Steve a:+chat", "Unknown action: +chat."},
            {"b:#nosuchtag", "Unknown tag: #nosuchtag."},
            {"b:mod:thing", "Unknown block or item: mod:thing."},
            {"u:!", "Missing a value after u:."},
            {"at:1,2", "Invalid position: 1,2"},
            {"t:1h", "Give a user, radius, world, position or filter: t:1h."},
            {"r:5", "A radius needs a position"},
        };
        for (String[] c : cases) {
            String out = server.run("/justlogs lookup " + c[0]);
            assertTrue(out.contains(c[1]), c[0] + " -> " + out);
            // The refusal comes before any search starts, so no "Searching" line may appear.
            assertFalse(out.contains("Searching"), out);
        }
        // Found only once the query runs against the database.
        String later = server.settle("/justlogs lookup r:#world", "/justlogs lookup r:#chunk u:Steve",
                "/justlogs lookup r:#we u:Steve");
        // These three errors arrive only through settle, after the query is handed on: #world
        // needs a world, #chunk needs a position the console lacks, and #we is rejected.
        assertTrue(later.contains("This area needs a world; add w:world."), later);
        assertTrue(later.contains("A radius needs a position"), later);
        assertTrue(later.contains("WorldEdit selections are not supported."), later);

        // Alex gets only the use and lookup nodes, so the global radius, a radius above 100, and
        // chat and container lookups are refused, while r:100 at the limit runs and finds nothing.
        server.run("join Alex world 0 64 0", "perm Alex justlogs.use true", "perm Alex justlogs.lookup true");
        assertTrue(server.run("as Alex /justlogs lookup r:#global").contains("You may not search without a local radius."));
        assertTrue(server.run("as Alex /justlogs lookup r:101").contains("The radius may be at most 100."));
        assertTrue(server.run("as Alex /justlogs lookup a:chat").contains("You may not look up chat logs."));
        assertTrue(server.run("as Alex /justlogs lookup a:deposit").contains("You may not look up container logs."));
        assertTrue(server.settle("as Alex /justlogs lookup r:100").contains("[Alex] [JustLogs] No results for t:3d r:100."));
    }

    @Test
    void completesTheTokenBeingTyped() {
        server = TestServer.start(dir);
        // Completion works on the last comma item only, keeping the earlier break, and lines()
        // sorts the answer so the order the plugin gives does not matter.
        List<String> actions = lines(server.run("tab Steve /justlogs lookup u:Steve a:break,p"));
        assertEquals(List.of("a:break,pickup", "a:break,piston", "a:break,place", "a:break,player-death"), actions);
        assertEquals(List.of("u:!Steve"), lines(server.run("tab Steve /justlogs lookup u:!St")));
        // A bare key without its colon completes to the key itself, t:.
        assertEquals(List.of("t:"), lines(server.run("tab Steve /justlogs lookup u:Steve t")));
        assertEquals(List.of("w:world", "w:world_nether"), lines(server.run("tab Steve /justlogs lookup w:")));
        assertEquals(List.of("r:#world"), lines(server.run("tab Steve /justlogs lookup r:#w")));
    }

    /**
     * Splits the tab output into lines, drops blank ones and sorts them so the tests compare plain
     * sorted lists.
     */
    private static List<String> lines(String out) {
        return Arrays.stream(out.split("\n")).filter(s -> !s.isBlank()).sorted().toList();
    }
}
