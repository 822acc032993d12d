package me.fennoto.justlogs.storage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeywordSearchTest {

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
     * Logs chat, a command and a sign. Lookups through the API have no default time, so one there
     * without t: is unbounded, while /justlogs lookup adds its default t:3d.
     */
    private void start(boolean fulltext) {
        server = TestServer.start(dir, "storage.sqlite.fulltext", fulltext);
        server.settle("chat Steve who has EMERALDS to trade",
                "as Steve /msg Alex my emerald pick",
                "sign place Steve world 2 64 2 minecraft:oak_sign[rotation=0] shop|emerald ore|here|",
                "chat Steve nothing to see");
    }

    private static void assertFindsAllThree(String out) {
        assertTrue(out.contains("who has EMERALDS to trade"), out);
        assertTrue(out.contains("/msg Alex my emerald pick"), out);
        assertTrue(out.contains("emerald ore"), out);
        assertFalse(out.contains("nothing to see"), out);
    }

    @Test
    void withTheIndexAnUnboundedKeywordLookupFindsChatCommandsAndSigns() {
        start(true);
        assertFindsAllThree(server.settle("api lookup - 10 k:merald"));
        // Under three characters the index cannot answer, so the substring path needs a time.
        String shortWord = server.settle("api lookup - 10 k:em");
        assertTrue(shortWord.contains("keyword-needs-time"), shortWord);
        String quoted = server.settle("api lookup - 10 k:\"has emer\"");
        assertTrue(quoted.contains("who has EMERALDS"), quoted);
        assertFalse(quoted.contains("emerald pick"), quoted);
    }

    @Test
    void withoutTheIndexOnlyATimeBoundedKeywordLookupRuns() {
        start(false);
        String unbounded = server.settle("api lookup - 10 k:merald");
        assertTrue(unbounded.contains("keyword-needs-time"), unbounded);
        assertFindsAllThree(server.settle("/justlogs lookup k:Merald"));
    }
}
