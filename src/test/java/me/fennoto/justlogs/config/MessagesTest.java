/*
 * Checks the message files: runEveryCommand seeds block, sign, container, chat and break rows,
 * then sends a long script that reaches most answers, and two tests scan the joined output for
 * known lines and for the missing-key text in Czech and English. The third test edits
 * messages_cs.yml and config.yml in the data folder and reloads. The edited file's prefix then
 * wins, and a removed key still shows its bundled Czech text. An unknown locale falls back to
 * English with a warning.
 */
package me.fennoto.justlogs.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The messages in Czech and English, and where a message comes from when a file lacks it. */
class MessagesTest {

    @TempDir
    Path dir;
    TestServer server;

    @AfterEach
    void stop() {
        server.close();
    }

    /** Commands that reach most messages: results, errors, rollback, inspect, tp, purge, reload. */
    private String runEveryCommand() {
        // The shift-click takes the five diamonds out of the chest, which produces the "took 5x
        // diamond from chest" line both locales check.
        server.settle("join Alex world 3 64 3", "place Steve world 1 64 1 minecraft:stone",
                "sign place Steve world 2 64 2 minecraft:oak_sign hi|there", "set world 5 64 5 minecraft:chest",
                "give world 5 64 5 minecraft:diamond 5", "open Steve world 5 64 5", "click Steve 0 shift",
                "close Steve", "chat Steve hello", "break Steve world 1 63 1");
        // The waits between rollback, undo and restore, and between the inspect clicks, give each
        // step time to answer before the next command.
        return server.settle("/justlogs", "/justlogs help", "/justlogs help params", "/justlogs status")
                + server.settle("/justlogs lookup u:Steve r:#global a:block,sign,container,chat,session,command #verbose")
                + server.settle("/justlogs lookup u:Steve #count", "/justlogs page 2", "/justlogs lookup t:1d",
                        "/justlogs lookup u:Steve t:zz", "/justlogs lookup u:Steve r:abc", "/justlogs lookup u:Steve a:nope",
                        "/justlogs lookup u:Steve #nope", "/justlogs lookup u:Steve b:#nope", "/justlogs lookup u:Steve zz",
                        "/justlogs lookup u:Steve at:1,2", "/justlogs lookup r:10 u:Steve", "/justlogs lookup u:Steve x:",
                        "/justlogs lookup u:Steve r:#worldedit w:world", "/justlogs lookup u:Nobody")
                + server.settle("as Steve /justlogs near", "as Steve /justlogs lookup r:100000")
                + server.settle("/justlogs rollback u:Steve t:1h r:#global", "wait 300", "/justlogs undo", "wait 300",
                        "/justlogs restore u:Steve t:1h r:#global")
                + server.settle("as Steve /justlogs rollback u:Steve t:1h r:10 #preview", "wait 300",
                        "as Steve /justlogs cancel", "/justlogs confirm")
                + server.settle("as Steve /justlogs inspect", "lclick Steve world 2 64 2", "rclick Steve world 5 64 5",
                        "wait 300", "as Steve /justlogs inspect")
                + server.settle("as Steve /justlogs tp world 1 70 1", "as Steve /justlogs tp nowhere 1 70 1",
                        "/justlogs tp world 1 70 1", "/justlogs purge t:1d", "/justlogs purge confirm",
                        "/justlogs purge confirm", "/justlogs purge a:block", "/justlogs purge x:1", "/justlogs reload",
                        "as Alex /justlogs");
    }

    @Test
    void czechLocaleAnswersInCzech() {
        server = TestServer.start(dir, "locale", "cs");
        String out = runEveryCommand();
        assertTrue(out.contains("[JustLogs] JustLogs 1.0.0. Příkazy vypíše /justlogs help."), out);
        assertTrue(out.contains("/justlogs lookup <parameters> - hledá v záznamech"), out);
        assertTrue(out.contains("Stav JustLogs 1.0.0:"), out);
        assertTrue(out.contains("Steve položil(a) stone (1/64/1)"), out);
        assertTrue(out.contains("Steve vzal(a) 5x diamond z chest (5/64/5)"), out);
        assertTrue(out.contains("Neznámá akce: nope."), out);
        assertTrue(out.contains("Inspektor zapnut."), out);
        assertTrue(out.contains("[Steve] [JustLogs] Teleportováno na 1 70 1."), out);
        assertTrue(out.contains("Mazání potřebuje stáří, např. /justlogs purge t:30d."), out);
        assertTrue(out.contains("Konfigurace a zprávy byly znovu načteny."), out);
        assertFalse(out.contains("Missing message key"), out);
        // A Czech run must contain none of the English lookup lines, so every answer it reached
        // came from the Czech file.
        assertFalse(out.contains("Searching") || out.contains("Results for"), out);
    }

    @Test
    void noMessageKeyIsMissingInEnglish() {
        server = TestServer.start(dir);
        String out = runEveryCommand();
        assertTrue(out.contains("Steve took 5x diamond from chest (5/64/5)"), out);
        assertTrue(out.contains("[Steve] [JustLogs] Teleported to 1 70 1."), out);
        assertFalse(out.contains("Missing message key"), out);
    }

    @Test
    void theDataFolderFileWinsAndGapsComeFromTheBundledFiles() throws Exception {
        server = TestServer.start(dir);
        // The server's own Czech file: another prefix, and no command.info.
        Path cs = server.dataFolder.resolve("messages_cs.yml");
        // With (?m) the anchors match per line: the top-level prefix gets a new value, and the
        // first line with two-space indent starting with info: is blanked, dropping command.info
        // from the file.
        Files.writeString(cs, Files.readString(cs)
                .replaceFirst("(?m)^prefix: .*$", "prefix: '<gold>[JL]</gold> '")
                .replaceFirst("(?m)^  info: .*$", ""));
        Path config = server.dataFolder.resolve("config.yml");
        String text = Files.readString(config);
        // The locale switch relies on the written default reading locale: en, and the reload
        // applies it.
        Files.writeString(config, text.replace("locale: en", "locale: cs"));
        server.run("/justlogs reload");
        String info = server.run("/justlogs");
        // The prefix comes from the edited file while its tags are not shown in the plain output,
        // and the missing info text still comes through in Czech.
        assertTrue(info.contains("[JL] JustLogs 1.0.0. Příkazy vypíše /justlogs help."), info);
        assertFalse(info.contains("Missing message key"), info);

        // A locale without a file warns once and speaks English.
        Files.writeString(config, text.replace("locale: en", "locale: de"));
        // No messages_de.yml exists, so reload warns and the reload answer itself is already in
        // English.
        String reload = server.run("/justlogs reload");
        assertTrue(reload.contains("messages_de.yml not found; using English"), reload);
        assertTrue(reload.contains("[JustLogs] Configuration and messages reloaded."), reload);
    }
}
