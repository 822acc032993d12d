/*
 * Drives a test server through chat and commands, then queries the log with the lookup command. It
 * checks that chat and commands are stored as separate actions, that a keyword filter finds both,
 * and that the chat switch and the command blacklist in the settings keep records out. Each test
 * starts its own server in a temporary folder, and stop closes it afterwards even when an
 * assertion fails.
 */
package me.fennoto.justlogs.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatCommandListenerTest {

    @TempDir
    Path dir;

    private TestServer server;

    @AfterEach
    void stop() {
        // The null check covers a test that fails before start has assigned the server.
        if (server != null) {
            server.close();
        }
    }

    @Test
    void chatAndCommandsAreFoundByActionAndKeyword() {
        server = TestServer.start(dir);
        // Steve is moved first so that both records carry the position 5/64/7 that the lookups
        // expect.
        server.settle("move Steve world 5 64 7", "chat Steve anyone seen diamonds", "as Steve /msg Alex diamonds here");

        String chat = server.settle("/justlogs lookup a:chat r:#global");
        assertTrue(chat.contains("Steve said anyone seen diamonds (5/64/7)"), chat);
        // The absence of " ran " shows that the chat action filter dropped the command record.
        assertFalse(chat.contains(" ran "), chat);

        String commands = server.settle("/justlogs lookup a:command r:#global");
        assertTrue(commands.contains("Steve ran /msg Alex diamonds here (5/64/7)"), commands);
        assertFalse(commands.contains(" said "), commands);

        String keyword = server.settle("/justlogs lookup k:diamonds t:1h");
        assertTrue(keyword.contains("Steve said anyone seen diamonds"), keyword);
        assertTrue(keyword.contains("Steve ran /msg Alex diamonds here"), keyword);
    }

    /** The blacklist matches the command name however it is typed; chat off stops only chat. */
    @Test
    void blacklistedCommandsAndChatOffAreNotLogged() {
        server = TestServer.start(dir, "logging.chat", false,
                "logging.command-blacklist", List.of("/MSG", " Login "));
        server.settle("chat Steve my secret chat",
                "as Steve /msg Alex pw1", "as Steve /Msg Alex pw2",
                "as Steve /LOGIN pw4", "as Steve /msgx still logged");

        // Both actions are listed, so anything logged at all would show up here.
        String all = server.settle("/justlogs lookup r:#global a:chat,command");
        assertTrue(all.contains("Steve ran /msgx still logged"), all);
        // Any "pw" would mean a blacklisted command was logged, and "secret" would mean chat was
        // logged even though logging.chat is false.
        assertFalse(all.contains("pw") || all.contains("secret"), all);
    }
}
