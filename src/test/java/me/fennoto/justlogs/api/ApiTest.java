package me.fennoto.justlogs.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import me.fennoto.justlogs.TestServer;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.LogEntry;
import me.fennoto.justlogs.model.SessionEntry;
import me.fennoto.justlogs.query.LogQuery;
import me.fennoto.justlogs.query.QuerySyntaxException;
import me.fennoto.justlogs.query.Radius;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** JustLogsAPI as another plugin reaches it: from the services manager. */
class ApiTest {

    @TempDir
    Path dir;
    TestServer server;

    @AfterEach
    void stop() {
        server.close();
    }

    private JustLogsAPI start() {
        server = TestServer.start(dir);
        server.settle("place Steve world 1 64 1 minecraft:stone", "place Steve world 2 64 1 minecraft:dirt",
                "place Steve world 3 64 1 minecraft:oak_planks", "set world 6 64 6 minecraft:chest");
        JustLogsAPI api = Bukkit.getServicesManager().load(JustLogsAPI.class);
        assertNotNull(api);
        return api;
    }

    private static Location at(int x, int y, int z) {
        return new Location(Bukkit.getWorld("world"), x, y, z);
    }

    private static <T> T get(CompletableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    @Test
    void anotherPluginLogsChangesAndReadsThemPageByPage() throws Exception {
        JustLogsAPI api = start();
        StandInServer.onMain(() -> {
            api.logBlockChange("WorldEdit", at(5, 64, 5), Bukkit.createBlockData("minecraft:air"),
                    Bukkit.createBlockData("minecraft:gold_block"));
            api.logBlockChange("WorldEdit", at(5, 64, 6), Bukkit.createBlockData("minecraft:stone"),
                    Bukkit.createBlockData("minecraft:stone"));
            api.logContainer("MyPlugin", at(6, 64, 6), new ItemStack(Material.DIAMOND, 3), true);
            api.logContainer("MyPlugin", at(6, 64, 6), new ItemStack(Material.DIAMOND, 2), false);
            return null;
        });

        // What a person sees of the other plugins' records.
        String out = server.settle("/justlogs lookup r:#global u:#WorldEdit,#MyPlugin a:place,deposit,withdraw");
        assertTrue(out.contains("#WorldEdit placed gold block (5/64/5)"), out);
        assertTrue(out.contains("#MyPlugin put 3x diamond into chest (6/64/6)"), out);
        assertTrue(out.contains("#MyPlugin took 2x diamond from chest (6/64/6)"), out);

        assertEquals("u:Steve r:#global a:place", api.parse("u:Steve r:#global a:place").canonical());
        List<LogEntry> history = get(api.blockHistory(at(5, 64, 5), 10));
        assertEquals(1, history.size());
        assertEquals("#WorldEdit", history.getFirst().user());
        // The no-op change at 5 64 6 was dropped; 3 of Steve's blocks and the gold block remain.
        assertEquals(4L, get(api.count(api.parse("r:#global"))));
        // Steve's join is there, without its stored network data.
        SessionEntry join = (SessionEntry) get(api.lookup(api.parse("r:#global a:login"), null, 5)).rows().getFirst();
        assertEquals("Steve", join.user());
        assertNull(join.ip());
        assertNull(join.ipHash());

        // One table, through the builder: pages of 2 and the cursor to the next.
        LogQuery steve = api.query().users(false, "Steve").radius(Radius.GLOBAL).actions(Action.PLACE).build();
        JustLogsAPI.Page first = get(api.lookup(steve, null, 2));
        assertEquals(List.of(3, 2), first.rows().stream().map(LogEntry::x).toList());
        assertNotNull(first.nextCursor());
        JustLogsAPI.Page second = get(api.lookup(steve, first.nextCursor(), 2));
        assertEquals(List.of(1), second.rows().stream().map(LogEntry::x).toList());
        assertNull(second.nextCursor());

        // Blocks and containers merged into one order: every row once, over three pages.
        LogQuery both = api.parse("r:#global a:place,deposit,withdraw");
        List<String> seen = new ArrayList<>();
        String cursor = null;
        int pages = 0;
        do {
            JustLogsAPI.Page page = get(api.lookup(both, cursor, 2));
            page.rows().forEach(r -> seen.add(r.action() + "@" + r.x()));
            cursor = page.nextCursor();
            pages++;
        } while (cursor != null && pages < 10);
        assertEquals(3, pages, seen.toString());
        assertEquals(6, new HashSet<>(seen).size(), seen.toString());
        assertTrue(seen.containsAll(List.of("DEPOSIT@6", "WITHDRAW@6", "PLACE@5", "PLACE@1")), seen.toString());
    }

    @Test
    void badPageSizeCursorQueryOrThreadAreRefused() throws Exception {
        JustLogsAPI api = start();
        LogQuery all = api.parse("r:#global");
        for (int size : new int[] {0, 501}) {
            ExecutionException e = assertThrows(ExecutionException.class, () -> get(api.lookup(all, null, size)));
            assertEquals("Page size must be between 1 and 500", e.getCause().getMessage());
        }
        assertThrows(ExecutionException.class, () -> get(api.blockHistory(at(1, 64, 1), 0)));
        for (String cursor : new String[] {"bad", "123", ".5", "1.x"}) {
            ExecutionException e = assertThrows(ExecutionException.class, () -> get(api.lookup(all, cursor, 5)));
            assertEquals("Invalid page cursor", e.getCause().getMessage(), cursor);
        }
        assertEquals("bad-radius", assertThrows(QuerySyntaxException.class, () -> api.parse("r:zz")).code());
        assertEquals("bad-radius", assertThrows(QuerySyntaxException.class,
                () -> api.query().radius(Radius.cube(-1)).build()).code());
        assertEquals("bad-time", assertThrows(QuerySyntaxException.class,
                () -> api.query().time("1 h").build()).code());
        // A query the database side refuses fails the future with the syntax error as its cause.
        ExecutionException need = assertThrows(ExecutionException.class,
                () -> get(api.lookup(api.parse("r:5"), null, 5)));
        assertEquals("need-position", assertInstanceOf(QuerySyntaxException.class, need.getCause()).code());
        // A container change must be logged on its region's thread.
        assertThrows(IllegalStateException.class,
                () -> api.logContainer("MyPlugin", at(6, 64, 6), new ItemStack(Material.DIAMOND), true));

        server.run("stop");
        assertFalse(api.isEnabled());
        ExecutionException off = assertThrows(ExecutionException.class, () -> get(api.count(all)));
        assertEquals("JustLogs is not available", off.getCause().getMessage());
    }
}
