/*
 * Checks how chain reactions are credited: falling sand, spreading fire, TNT setting off TNT and
 * flowing lava. A chain goes to the player who began it, or else to a source name such as #fall,
 * #fire, #tnt or #lava. chains lays out its four chains 10 blocks apart from a base x, and the two
 * chain tests pass different bases, 100 and 200. The other tests cover the time window for
 * crediting sand to a break, as well as explosions, the enderman, tree growth, and the form-fade,
 * piston and decay switches.
 */
package me.fennoto.justlogs.listener;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.fennoto.justlogs.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NatureListenerTest {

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
     * Sand over a broken block, a fire that spreads and burns planks, TNT that sets off more TNT,
     * and lava that flows over a torch, each begun by who (a player, or "-" for none).
     */
    private void chains(String who, int at) {
        // With at = 100: the sand is at x 100, the planks at 110 and 111, the TNT at 120 and 121,
        // and the lava at 130, flowing east past 131 to the torch at 132.
        int a = at, b = at + 10, c = at + 20, d = at + 30;
        // with no player the block under the sand is already gone
        String fall = who.equals("-") ? "fall start world " + a + " 64 0" : "break " + who + " world " + a + " 63 0";
        String lava = who.equals("-") ? "set world " + d + " 64 0 minecraft:lava[level=0]"
                : "bucket empty " + who + " world " + d + " 64 0 lava";
        server.settle("set world " + a + " 64 0 minecraft:sand",
                who.equals("-") ? "set world " + a + " 63 0 minecraft:air" : "#", fall,
                "set world " + b + " 64 0 minecraft:oak_planks", "set world " + (b + 1) + " 64 0 minecraft:oak_planks",
                "ignite " + who + " world " + b + " 65 0",
                "ignite - world " + (b + 1) + " 65 0 spread " + b + " 65 0",
                "burn world " + (b + 1) + " 64 0 " + (b + 1) + " 65 0",
                "set world " + c + " 64 0 minecraft:tnt", "set world " + (c + 1) + " 64 0 minecraft:tnt",
                "tnt spawn " + who + " world " + c + " 64 0",
                "tnt explode world " + c + " 64 0 1", "tnt explode world " + (c + 1) + " 64 0 1",
                "set world " + (d + 2) + " 64 0 minecraft:torch", lava,
                "flow world " + d + " 64 0 east", "flow world " + (d + 1) + " 64 0 east");
    }

    @Test
    void chainsBegunByAPlayerAreLoggedUnderThePlayer() {
        server = TestServer.start(dir);
        server.run("join Alex world 0 64 0");
        chains("Alex", 100);

        String found = server.settle("/justlogs lookup u:Alex r:#global a:fall,ignite,burn,flow");
        // A fall logs two records: the sand leaving 100/64/0 and the sand landing at 100/63/0.
        assertTrue(found.contains("Alex fell sand → air (100/64/0)"), found);
        assertTrue(found.contains("Alex fell air → sand (100/63/0)"), found);
        assertTrue(found.contains("Alex lit fire (111/65/0)"), found);
        assertTrue(found.contains("Alex burned oak planks (111/64/0)"), found);
        assertTrue(found.contains("Alex flowed lava (132/64/0)"), found);
        // Both explosions: the second TNT's blast (the TNT block under it counted too) is Alex's.
        assertTrue(server.settle("/justlogs lookup u:Alex r:#global a:explode b:tnt #count").contains("1 results"));
        // at: with r:0 limits the lookup to the single block under the second TNT, which only that
        // blast changed.
        String blasts = server.settle("/justlogs lookup u:Alex r:#global a:explode at:121,63,0 w:world r:0 #count");
        assertTrue(blasts.contains("1 results"), blasts);

        // Rollback undoes each chain: the lava goes so the torch returns at 132, the burned planks
        // return at 111, and the sand returns at 100.
        assertTrue(server.settle("/justlogs rollback u:Alex t:1h").contains("Done:"));
        assertTrue(server.run("block world 132 64 0").strip().endsWith("minecraft:torch"));
        assertTrue(server.run("block world 111 64 0").strip().endsWith("minecraft:oak_planks"));
        assertTrue(server.run("block world 100 64 0").strip().endsWith("minecraft:sand"));
    }

    @Test
    void chainsWithNoPlayerFallBackToTheirSources() {
        server = TestServer.start(dir);
        chains("-", 200);

        String found = server.settle("/justlogs lookup u:#fall,#fire,#lava r:#global");
        assertTrue(found.contains("#fall fell sand → air (200/64/0)"), found);
        assertTrue(found.contains("#fall fell air → sand (200/63/0)"), found);
        assertTrue(found.contains("#fire lit fire (211/65/0)"), found);
        assertTrue(found.contains("#fire burned oak planks (211/64/0)"), found);
        assertTrue(found.contains("#lava flowed lava (232/64/0)"), found);
        // The stone under the second TNT is credited to #tnt because no player began this chain.
        String blasts = server.settle("/justlogs lookup u:#tnt r:#global at:221,63,0 w:world r:0");
        assertTrue(blasts.contains("#tnt blew up stone (221/63/0)"), blasts);
    }

    @Test
    void aBreakCreditsSandOnlyWithinItsWindow() throws InterruptedException {
        server = TestServer.start(dir);
        server.run("join Alex world 0 64 0", "break Alex world 0 63 5", "break Alex world 1 63 5",
                "set world 0 64 5 minecraft:sand", "fall start world 0 64 5");
        // The sleep is longer than the window, so the second fall comes too late for Alex's break
        // of 1/63/5 and is credited to #fall instead.
        Thread.sleep(5200);
        server.run("set world 1 64 5 minecraft:sand", "fall start world 1 64 5");

        String found = server.settle("/justlogs lookup r:#global a:fall");
        assertTrue(found.contains("Alex fell sand → air (0/64/5)"), found);
        assertTrue(found.contains("#fall fell sand → air (1/64/5)"), found);
    }

    @Test
    void otherChangesFollowTheirSettingsAndName() {
        server = TestServer.start(dir, "logging.form-fade", false);
        server.settle("join Alex world 0 64 0",
                "creeper explode world 10 63 10 1",
                "enderman take world 20 63 20",
                "set world 30 64 30 minecraft:oak_sapling", "bonemeal Alex world 30 64 30",
                "set world 40 64 40 minecraft:oak_sapling", "grow tree - world 40 64 40",
                // off: pistons and leaf decay by default, form-fade here
                "set world 50 64 50 minecraft:piston[facing=east]", "set world 51 64 50 minecraft:dirt",
                "piston extend world 50 64 50",
                "set world 52 64 52 minecraft:oak_leaves", "decay world 52 64 52",
                "form world 53 64 53 minecraft:frosted_ice Alex");

        assertTrue(server.settle("/justlogs lookup u:#creeper r:#global #count").contains("6 results"));
        String found = server.settle("/justlogs lookup r:#global a:entity-change");
        assertTrue(found.contains("#enderman changed stone → air (20/63/20)"), found);
        // Bonemeal credits the tree to Alex, and the tree grown with no player goes to #nature;
        // each gives 5 oak_log records.
        assertTrue(server.settle("/justlogs lookup u:Alex r:#global a:grow b:oak_log #count").contains("5 results"));
        assertTrue(server.settle("/justlogs lookup u:#nature r:#global a:grow b:oak_log #count").contains("5 results"));
        String off = server.settle("/justlogs lookup r:#global a:piston,decay,form");
        // No results shows that none of the three was logged, including the frosted ice formed by
        // Alex.
        assertTrue(off.contains("No results"), off);
    }
}
