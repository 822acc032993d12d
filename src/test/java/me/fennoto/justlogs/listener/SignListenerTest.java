/*
 * Drives sign placing, editing and breaking through the test server. It checks what a lookup with
 * a:sign reports, how edits are counted, and that a sign rollback restores the old text. The
 * second test turns logging.signs off and checks that only the block records remain.
 */
package me.fennoto.justlogs.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignListenerTest {

    @TempDir
    Path dir;

    private TestServer server;

    /**
     * Closes the server even after a failed assertion; the null check covers a test that threw
     * before start returned.
     */
    @AfterEach
    void stop() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    void placesEditsAndBreaksAreFoundWithTheirTextAndAnEditRollsBack() {
        server = TestServer.start(dir);
        // Steve's sign gives Alex's edits an old text to replace, and the planks at 7/66/4 hold
        // the hanging sign below them; Alex's stone at 9/64/4 is not sign activity and must not
        // appear.
        server.settle("join Alex world 0 64 0",
                "sign place Steve world 4 64 4 minecraft:oak_sign Hello|world",
                "sign edit Alex world 4 64 4 front Griefed|text",
                // the same text again: the editor closed without a change
                "sign edit Alex world 4 64 4 front Griefed|text",
                "sign edit Alex world 4 64 4 back B",
                "set world 7 66 4 minecraft:oak_planks",
                "sign place Alex world 7 65 4 minecraft:oak_hanging_sign Hang|ing",
                "sign break Alex world 7 65 4",
                "place Alex world 9 64 4 minecraft:stone");

        String alex = server.settle("/justlogs lookup u:Alex a:sign #verbose");
        assertTrue(alex.contains("Alex edited a sign (front) Griefed | text (4/64/4)"), alex);
        // In verbose output an edit shows both the old text and the new text.
        assertTrue(alex.contains("old: Hello | world new: Griefed | text"), alex);
        assertTrue(alex.contains("Alex edited a sign (back) B (4/64/4)"), alex);
        assertTrue(alex.contains("Alex broke a sign (front) Hang | ing (7/65/4)"), alex);
        assertTrue(alex.contains("Alex wrote a sign (front) - (7/65/4)"), alex);
        assertFalse(alex.contains("9/64/4"), alex);
        // #count replies with the number of matching records instead of listing them.
        String count = server.settle("/justlogs lookup u:Alex a:sign-edit #count");
        assertTrue(count.contains("3 results"), count);
        // A misspelled action name is reported as an error instead of giving an empty result.
        assertTrue(server.settle("/justlogs lookup a:sing").contains("Unknown action: sing."));

        // Two signs are counted by position, 4/64/4 and 7/65/4.
        assertTrue(server.settle("/justlogs rollback u:Alex a:sign t:1h").contains("Done: 2 signs"));
        String sign = server.run("block world 4 64 4");
        // The front goes back to Steve's text and the back, edited to B, goes back to empty; each
        // side is four lines joined by bars.
        assertTrue(sign.contains("front=\"Hello|world||\" back=\"|||\""), sign);
    }

    @Test
    void nothingIsKeptWithSignsOff() {
        // The override turns sign logging off for this server only.
        server = TestServer.start(dir, "logging.signs", false);
        server.settle("sign place Steve world 4 64 4 minecraft:oak_sign Hello",
                "sign edit Steve world 4 64 4 front Bye", "sign break Steve world 4 64 4");
        String none = server.settle("/justlogs lookup u:Steve a:sign");
        assertTrue(none.contains("No results"), none);
        // The place and the break are still stored as block changes, giving two results; the edit
        // leaves nothing.
        assertTrue(server.settle("/justlogs lookup u:Steve a:block #count").contains("2 results"));
    }
}
