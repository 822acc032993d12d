/*
 * Checks that kills, player deaths, hanging entities and vehicles are logged with the right actor,
 * and that each logging switch removes only its own records. play scripts one fixed series of
 * events, which each test then queries through action filters.
 */
package me.fennoto.justlogs.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityListenerTest {

    @TempDir
    Path dir;

    private TestServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.close();
        }
    }

    /** Kills with and without a player, two player deaths, a frame, a painting and a minecart. */
    private void play() {
        server.settle("join Alex world 0 64 0",
                "spawn world 5 64 5 zombie", "kill Steve world 5 64 5 zombie",
                "spawn world 6 64 5 cow", "kill - world 6 64 5 cow",
                "death Alex Steve", "death Alex",
                "hanging place Steve world 9 64 5 item_frame", "hanging break Alex world 9 64 4 item_frame",
                "hanging place Steve world 10 64 5 painting", "hanging break - world 10 64 4 painting",
                "spawn world 7 64 5 minecart", "vehicle break Alex world 7 64 5 minecart");
    }

    @Test
    void killsDeathsHangingAndVehiclesAreFoundWithTheirActor() {
        // A page size of 20 lets one lookup print every record that the assertions below look for.
        server = TestServer.start(dir, "lookup.page-size", 20);
        play();

        // A player's kill is credited to the player; otherwise the cause is the actor.
        String kills = server.settle("/justlogs lookup a:kill r:#global");
        assertTrue(kills.contains("Steve killed zombie (entity attack) (5/64/5)"), kills);
        assertTrue(kills.contains("#kill killed cow (kill) (6/64/5)"), kills);
        assertTrue(kills.contains("Steve killed player Alex (entity attack) (0/64/0)"), kills);
        // With no killer given, the death is credited to its cause, custom.
        assertTrue(kills.contains("#custom killed player Alex (custom) (0/64/0)"), kills);
        // The kill action leaves out hanging and vehicle records, which read as broke or placed.
        assertFalse(kills.contains("broke") || kills.contains("placed"), kills);

        String entities = server.settle("/justlogs lookup a:entity r:#global");
        assertTrue(entities.contains("Steve placed item frame (9/64/4)"), entities);
        assertTrue(entities.contains("Alex broke item frame (entity) (9/64/4)"), entities);
        assertTrue(entities.contains("#physics broke painting (physics) (10/64/4)"), entities);
        assertTrue(entities.contains("Alex broke minecart (7/64/5)"), entities);
    }

    /**
     * Each setting stops its own records. A player's death is only ever a player death, so with
     * player-deaths off and entity-kills on it is not logged as a kill either.
     */
    @Test
    void settingsOffStopEntityRecords() {
        // Each server gets its own subfolder, so the records of the first run never appear in the
        // second run's lookups.
        server = TestServer.start(dir.resolve("a"), "logging.player-deaths", false,
                "logging.hanging", false, "logging.vehicles", false);
        play();
        String kept = server.settle("/justlogs lookup a:entity r:#global");
        assertTrue(kept.contains("Steve killed zombie"), kept);
        assertTrue(kept.contains("#kill killed cow"), kept);
        // "player" is absent, so both deaths were dropped and neither was turned into a kill.
        assertFalse(kept.contains("player"), kept);
        assertFalse(kept.contains("broke") || kept.contains("placed"), kept);
        // The server is closed here because the field is reassigned below, and stop only closes
        // the last server assigned.
        server.close();

        server = TestServer.start(dir.resolve("b"), "logging.entity-kills", false);
        play();
        String deaths = server.settle("/justlogs lookup a:kill r:#global");
        assertTrue(deaths.contains("Steve killed player Alex"), deaths);
        // With entity kills off, the player death is still logged, which shows the two settings
        // are separate.
        assertFalse(deaths.contains("zombie") || deaths.contains("cow"), deaths);
    }
}
