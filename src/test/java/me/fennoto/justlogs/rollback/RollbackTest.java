/*
 * Exercises rollback, restore, undo, preview, confirm and cancel through the test server. The
 * first test rolls back Alex's block changes, then his sign edits alone, undoes that, restores the
 * blocks and undoes again. The second sets rollback.confirm-above to 2 with a 10 s expiry, so a
 * three-block rollback needs confirming. It also checks the refusals for a missing time, a console
 * preview, a non-block preview and a missing local radius.
 */
package me.fennoto.justlogs.rollback;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RollbackTest {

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
    void rollsBackRestoresAndUndoesBlocksSignsAndChests() {
        server = TestServer.start(dir);
        // The chest with five diamonds and Steve's two signs exist before Alex acts, so undoing
        // his breaks must return their contents and text.
        server.settle("join Alex world 0 64 0",
                "set world 6 64 6 minecraft:chest", "give world 6 64 6 diamond 5",
                "sign place Steve world 4 64 4 minecraft:oak_sign Hello|world",
                "sign place Steve world 5 64 4 minecraft:oak_sign Keep|me",
                "place Alex world 1 64 1 minecraft:stone",
                "place Alex world 2 64 1 minecraft:oak_stairs[facing=east]",
                "break Alex world 3 63 3",
                "break Alex world 5 64 4",
                "break Alex world 6 64 6",
                "break Alex world 7 63 7", "place Alex world 7 63 7 minecraft:dirt",
                "sign edit Alex world 4 64 4 front Griefed|text",
                "sign edit Alex world 4 64 4 front Again|x");

        String rb = server.settle("/justlogs rollback u:Alex t:1h");
        // The six cells are 1/64/1, 2/64/1, 3/63/3, 5/64/4, 6/64/6 and 7/63/7; the two changes at
        // 7/63/7 count once, the sign edits wait for a:sign, and every cell shares one chunk.
        assertTrue(rb.contains("Done: 6 blocks in 1 chunks"), rb);
        // A spot changed twice goes back to its state before the first change.
        assertTrue(server.block(7, 63, 7).endsWith("minecraft:stone"));
        assertTrue(server.block(1, 64, 1).endsWith("minecraft:air"));
        assertTrue(server.block(2, 64, 1).endsWith("minecraft:air"));
        assertTrue(server.block(3, 63, 3).endsWith("minecraft:stone"));
        assertTrue(server.block(5, 64, 4).contains("front=\"Keep|me||\""), server.block(5, 64, 4));
        // The broken chest returns with its diamonds.
        assertTrue(server.run("inv world 6 64 6").contains("diamond x5"));
        // The sign's edit is a sign change, rolled back on its own.
        assertTrue(server.block(4, 64, 4).contains("Again"));
        String signs = server.settle("/justlogs rollback u:Alex t:1h a:sign");
        // Both edits were at 4/64/4, so one sign goes back to its text before the first edit.
        assertTrue(signs.contains("Done: 1 signs in 1 chunks"), signs);
        assertTrue(server.block(4, 64, 4).contains("front=\"Hello|world||\""), server.block(4, 64, 4));
        // undo reverts the latest rollback, so the second edit's text returns.
        String undo = server.settle("/justlogs undo");
        assertTrue(undo.contains("Done: 1 signs"), undo);
        assertTrue(server.block(4, 64, 4).contains("front=\"Again|x||\""), server.block(4, 64, 4));

        // Alex's block changes are already rolled back, so nothing matches, and the reply repeats
        // the query.
        assertTrue(server.settle("/justlogs rollback u:Alex t:1h a:block").contains("Nothing to change for u:Alex t:1h a:block."));
        // The console has no position, so at: and w: set the centre; r:10 around 0,64,0 covers all
        // six cells.
        String rs = server.settle("/justlogs restore u:Alex t:1h r:10 at:0,64,0 w:world");
        assertTrue(rs.contains("Done: 6 blocks"), rs);
        assertTrue(server.block(7, 63, 7).endsWith("minecraft:dirt"));
        // The stairs come back with their facing property.
        assertTrue(server.block(2, 64, 1).contains("minecraft:oak_stairs[facing=east"), server.block(2, 64, 1));
        // Restoring Alex's break takes the sign at 5/64/4 away again.
        assertTrue(server.block(5, 64, 4).endsWith("minecraft:air"));
        // undo now reverts the restore, the latest action, back to the rolled-back state.
        assertTrue(server.settle("/justlogs undo").contains("Done: 6 blocks"));
        assertTrue(server.block(1, 64, 1).endsWith("minecraft:air"));
    }

    @Test
    void asksAboveTheLimitPreviewsCancelsConfirmsAndExpires() {
        server = TestServer.start(dir, "rollback.confirm-above", 2, "rollback.confirm-expire-seconds", 10);
        server.settle("join Alex world 0 64 0",
                "place Alex world 1 64 1 minecraft:stone",
                "place Alex world 2 64 1 minecraft:dirt",
                "place Alex world 3 64 1 minecraft:torch",
                "place Steve world 5 64 5 minecraft:glass");

        // A rollback without t: is refused before anything is planned.
        assertTrue(server.run("as Steve /justlogs rollback u:Alex r:10").contains("A rollback needs a time (t:)"));
        // Without as, the console sends this, and only players can preview.
        assertTrue(server.run("/justlogs rollback u:Alex t:1h #preview").contains("Only players can preview."));
        assertTrue(server.run("as Steve /justlogs rollback u:Alex t:1h a:sign #preview").contains("Only block changes can be previewed."));
        assertTrue(server.run("as Steve /justlogs confirm").contains("Nothing is waiting for confirmation."));

        String preview = server.settle("as Steve /justlogs rollback u:Alex t:1h r:10 #preview");
        // Preview sends fake blocks only to Steve, in the "[Steve] preview" lines, while the world
        // keeps the torch.
        assertTrue(preview.contains("Preview of the Rollback: 3 blocks in 1 chunks"), preview);
        assertTrue(preview.contains("[Steve] preview 3 64 1 minecraft:air"), preview);
        assertTrue(server.block(3, 64, 1).contains("torch"));
        // The same preview again keeps its cells fake; another one takes the first back.
        String again = server.settle("as Steve /justlogs rollback u:Alex t:1h r:10 #preview");
        // Repeating the same preview sends air again and never the real torch, so its cells stay
        // fake.
        assertTrue(again.contains("[Steve] preview 3 64 1 minecraft:air") && !again.contains("minecraft:torch"), again);
        String swapped = server.settle("as Steve /justlogs rollback u:Steve t:1h r:10 #preview")
                + server.settle("as Steve /justlogs cancel");
        // A different preview first sends the real torch back for the earlier cells; cancel then
        // sends the real glass back.
        assertTrue(swapped.contains("[Steve] preview 5 64 5 minecraft:air") && swapped.contains("Cancelled."), swapped);
        assertTrue(swapped.contains("[Steve] preview 3 64 1 minecraft:torch")
                && swapped.contains("[Steve] preview 5 64 5 minecraft:glass"), swapped);
        assertTrue(server.run("as Steve /justlogs cancel").contains("Nothing is waiting for confirmation."));

        // Three blocks exceed confirm-above 2, so the rollback waits for confirm; #silent drops
        // the Planning message.
        String ask = server.settle("as Steve /justlogs rollback u:Alex t:1h r:10 #silent");
        assertTrue(ask.contains("Rollback of 3 blocks in 1 chunks"), ask);
        assertFalse(ask.contains("Planning"), ask);
        assertTrue(server.block(1, 64, 1).endsWith("stone"));
        // confirm runs the waiting rollback, and #silent still holds, so no "Changing" line
        // appears.
        String done = server.settle("as Steve /justlogs confirm");
        assertTrue(done.contains("Done: 3 blocks") && !done.contains("Changing"), done);
        assertTrue(server.block(1, 64, 1).endsWith("minecraft:air"));
        assertTrue(server.block(3, 64, 1).endsWith("minecraft:air"));

        assertTrue(server.settle("as Steve /justlogs restore u:Alex t:1h r:10 #preview")
                .contains("[Steve] preview 1 64 1 minecraft:stone"));
        // Expired: the expiry sweep or the late confirm drops it and shows the real blocks again.
        String late = server.run("wait 10500") + server.settle("as Steve /justlogs confirm");
        assertTrue(late.contains("That request has expired") || late.contains("Nothing is waiting"), late);
        // The expired preview's fake stone is replaced by the real air.
        assertTrue(late.contains("[Steve] preview 1 64 1 minecraft:air"), late);
        assertTrue(server.block(1, 64, 1).endsWith("minecraft:air"));

        // With only these two permissions, Alex must give a local radius, and that radius may be
        // at most 100.
        server.run("perm Alex justlogs.use true", "perm Alex justlogs.rollback true");
        assertTrue(server.run("as Alex /justlogs rollback u:Steve t:1h").contains("You may not search without a local radius."));
        assertTrue(server.run("as Alex /justlogs rollback t:1h r:101").contains("The radius may be at most 100."));
        // Alex has run no rollback, so he has nothing of his own to undo.
        assertTrue(server.settle("as Alex /justlogs undo").contains("You have nothing to undo."));
    }
}
