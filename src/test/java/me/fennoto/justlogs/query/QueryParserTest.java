/*
 * Checks QueryParser.parse, which turns lookup text into a LogQuery, using a fixed clock and tag
 * lookup. The parse helper passes NOW as the current second, TAGS to expand #name material tags,
 * and a three-day default window. The tests read back the parsed fields, the canonical text the
 * query writes back, and the code and argument of each syntax error.
 */
package me.fennoto.justlogs.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import me.fennoto.justlogs.model.Action;

import org.junit.jupiter.api.Test;

class QueryParserTest {

    /**
     * A fixed current time in seconds makes every computed bound exact.
     */
    private static final long NOW = 1_000_000;
    /**
     * #logs is the only known tag, expanding to oak_log; any other name resolves to empty.
     */
    private static final QueryParser.TagResolver TAGS =
            tag -> tag.equals("logs") ? Optional.of(Set.of("oak_log")) : Optional.empty();

    private static LogQuery parse(String text) throws QuerySyntaxException {
        // 3 * 86400 is the default window: three days in seconds.
        return QueryParser.parse(text, NOW, TAGS, 3 * 86400);
    }

    @Test
    void timeRangesTakeTheOlderAgeAsTheStartInEitherOrder() throws Exception {
        LogQuery range = parse("t:1h-2h");
        // 2h is 7200 s, the older age, so it becomes fromSec; 1h, 3600 s, becomes toSec.
        assertEquals(NOW - 7200, range.fromSec());
        assertEquals(NOW - 3600, range.toSec());
        assertEquals(range.fromSec(), parse("t:2h-1h").fromSec());
        assertEquals(range.toSec(), parse("t:2h-1h").toSec());

        LogQuery single = parse("t:1d12h");
        // 1d12h is 86400 + 43200 = 129600 s; a single age leaves toSec at 0, meaning no upper
        // bound.
        assertEquals(NOW - 129600, single.fromSec());
        assertEquals(0, single.toSec());
        assertEquals("t:1d12h", single.canonical());

        // Without t: the default window applies, written back as its own t:.
        LogQuery none = parse("u:Steve");
        assertEquals(NOW - 3 * 86400, none.fromSec());
        assertEquals("u:Steve t:3d", none.canonical());
        // A default window of 0 adds no time at all.
        assertFalse(QueryParser.parse("u:Steve", NOW, TAGS, 0).hasTime());
    }

    @Test
    void listsNegateAsAWholeAndNormalizeTheirKeys() throws Exception {
        LogQuery q = parse("u:!Steve,Alex b:!minecraft:STONE,#logs,stone e:!Zombie a:chat a:-block,kill"
                + " k:\"two words\" r:#Chunk #Verbose");
        assertTrue(q.usersNegated());
        assertEquals(List.of("Steve", "Alex"), q.users());
        assertTrue(q.materialsNegated());
        // The minecraft: prefix and upper case are dropped and #logs expands; the second stone
        // does not appear again, giving [stone, oak_log].
        assertEquals(List.of("stone", "oak_log"), q.materials());
        assertTrue(q.entitiesNegated());
        assertEquals(List.of("zombie"), q.entities());
        // The later a: replaces the earlier one; -block keeps only the removing block actions.
        assertTrue(q.actions().containsAll(Set.of(Action.BREAK, Action.KILL, Action.PLAYER_DEATH)));
        assertFalse(q.actions().contains(Action.PLACE) || q.actions().contains(Action.CHAT));
        assertEquals("two words", q.keyword());
        // r:#Chunk matches regardless of case.
        assertEquals(Radius.CHUNK, q.radius());
        assertTrue(q.has(LogQuery.Flag.VERBOSE));
        // The canonical text puts the default t:3d after the users and lowercases the radius, the
        // names and the flag.
        assertEquals("u:!Steve,Alex t:3d r:#chunk a:-block,kill b:!stone,oak_log e:!zombie"
                + " k:\"two words\" #verbose", q.canonical());
        // r:0 parses as a cube of size zero, while r:-1 below is rejected.
        assertEquals(Radius.cube(0), parse("r:0").radius());
    }

    @Test
    void malformedTokensGiveTheirCodeAndTheOffendingText() {
        // Each row holds the input, the expected error code and the text the error points at.
        String[][] cases = {
            {"u:Ste ve!", "unknown-param", "ve!"},
            {"u:a,b$", "bad-user", "b$"},
            {"t:0", "bad-time", "0"},
            {"t:1h-x", "bad-time", "1h-x"},
            {"t:11000d", "bad-time", "11000d"},
            {"r:-1", "bad-radius", "-1"},
            {"e:mob!", "bad-entity", "mob!"},
            {"w:", "missing-value", "w:"},
            {"b:,", "missing-value", "b:"},
            {"at:1,x,3", "bad-position", "1,x,3"},
            {":x", "unknown-param", ":x"},
        };
        for (String[] c : cases) {
            QuerySyntaxException e = assertThrows(QuerySyntaxException.class, () -> parse(c[0]), c[0]);
            // Code and argument are compared as one string so a failure shows both; c[0] names the
            // failing case.
            assertEquals(c[1] + ": " + c[2], e.code() + ": " + e.arg(), c[0]);
        }
    }
}
