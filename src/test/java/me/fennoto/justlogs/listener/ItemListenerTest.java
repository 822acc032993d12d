package me.fennoto.justlogs.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemListenerTest {

    @TempDir
    Path dir;

    private TestServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.close();
        }
    }

    /** Steve drops two stacks, Alex (room for one more diamond) picks up, Steve crafts and dies. */
    private void play() {
        server.run("join Alex world 0 64 0");
        for (int i = 0; i < 35; i++) {
            server.run("give Alex minecraft:stone 64");
        }
        server.settle("give Alex minecraft:diamond 63", "give Steve minecraft:diamond 5",
                "drop Steve minecraft:diamond 2", "pickup Alex",
                "move Steve world 9 64 9", "drop Steve minecraft:gold_ingot 1 Lucky Coin",
                "craft Steve minecraft:stick 4", "death Steve");
    }

    @Test
    void dropsPickupsCraftsAndDeathDropsAreFound() {
        server = TestServer.start(dir, "logging.item-pickups", true, "logging.item-crafts", true,
                "lookup.page-size", 20);
        play();

        String items = server.settle("/justlogs lookup a:item r:#global");
        assertTrue(items.contains("Steve dropped 2x diamond (0/64/0)"), items);
        // A full inventory takes only what fits; the rest stays on the ground.
        assertTrue(items.contains("Alex picked up 1x diamond (0/64/0)"), items);
        // An item with meta carries its data (*).
        assertTrue(items.contains("Steve dropped 1x gold ingot* (9/64/9)"), items);
        assertTrue(items.contains("Steve crafted 4x stick (9/64/9)"), items);
        assertTrue(items.contains("Steve lost on death 4x stick (9/64/9)"), items);
        assertTrue(items.contains("Steve lost on death 3x diamond (9/64/9)"), items);

        String drops = server.settle("/justlogs lookup a:drop r:#global");
        assertTrue(drops.contains("Steve dropped 2x diamond"), drops);
        assertFalse(drops.contains("picked up") || drops.contains("crafted") || drops.contains("on death"), drops);
    }

    /** Pickups and crafts are off by default; item-drops off stops drops and death drops. */
    @Test
    void settingsOffStopItemRecords() {
        server = TestServer.start(dir, "logging.item-drops", false);
        play();

        String items = server.settle("/justlogs lookup a:item r:#global");
        assertTrue(items.contains("No results for"), items);
    }
}
