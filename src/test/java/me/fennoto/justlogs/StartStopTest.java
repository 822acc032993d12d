package me.fennoto.justlogs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

    @TempDir
    Path dir;

    @Test
    void startsWritesItsFilesAnswersStatusAndStops() {
        TestServer server = TestServer.start(dir);
        String status = server.run("/justlogs status");
        assertTrue(status.contains("SQLite"), status);
        assertTrue(Files.exists(server.dataFolder.resolve("messages_en.yml")));
        assertTrue(Files.exists(server.dataFolder.resolve("messages_cs.yml")));
        assertTrue(Files.exists(server.dataFolder.resolve("justlogs.db")));
        String stop = server.run("stop");
        assertTrue(stop.contains("JustLogs disabled"), stop);
        server.close();
    }
}
