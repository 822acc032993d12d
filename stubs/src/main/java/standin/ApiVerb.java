/*
 * Stand-in, not Paper: the console's `api` verb (see Console's header). It loads the JustLogsAPI
 * service from the services manager as another plugin would, by reflection through the plugin's
 * class loader since the stand-in cannot depend on the plugin, calls it and prints the result:
 * a query as its canonical text, rows one a line, a page's next cursor, a count, or the error.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

final class ApiVerb {
    private static final String USAGE = "usage: api parse <query> | lookup <cursor|-> <limit> <query>"
            + " | history <world> <x> <y> <z> <limit> | count <query>"
            + " | logblock <plugin> <world> <x> <y> <z> <before-blockdata> <after-blockdata>"
            + " | logcontainer <plugin> <world> <x> <y> <z> <material> <amount> deposit|withdraw";

    private ApiVerb() {
    }

    /** Runs `api <what> ...`; w are the line's words, text the line as typed. */
    static void run(String[] w, String text) throws Exception {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("JustLogs");
        Class<?> type = plugin == null ? null : Class.forName("me.fennoto.justlogs.api.JustLogsAPI", true,
                plugin.getClass().getClassLoader());
        Object api = type == null ? null : Bukkit.getServicesManager().load(type);
        if (api == null) {
            Output.print("JustLogsAPI is not registered");
            return;
        }
        String what = w.length > 1 ? w[1] : "";
        try {
            switch (what) {
                case "parse" -> Output.print(String.valueOf(
                        call(call(api, "parse", Console.rest(text, 2)), "canonical")));
                case "lookup" -> {
                    Object page = await(call(api, "lookup", call(api, "parse", Console.rest(text, 4)),
                            w[2].equals("-") ? null : w[2], Integer.parseInt(w[3])));
                    rows((List<?>) call(page, "rows"));
                    Output.print("next: " + call(page, "nextCursor"));
                }
                case "history" -> rows((List<?>) await(call(api, "blockHistory",
                        location(w, 2), Integer.parseInt(w[6]))));
                case "count" -> Output.print("count: "
                        + await(call(api, "count", call(api, "parse", Console.rest(text, 2)))));
                case "logblock" -> {
                    BlockData from = Bukkit.createBlockData(w[7]), to = Bukkit.createBlockData(w[8]);
                    StandInServer.onMain(() -> call(api, "logBlockChange", w[2], location(w, 3), from, to));
                }
                case "logcontainer" -> {
                    ItemStack item = new ItemStack(WorldActions.materialNamed(w[7]), Integer.parseInt(w[8]));
                    StandInServer.onMain(() -> call(api, "logContainer", w[2], location(w, 3), item, w[9].equals("deposit")));
                }
                default -> Output.print(USAGE);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            Output.print(USAGE);
        } catch (IllegalArgumentException e) {
            // An unknown block type or material, answered as the world verbs answer it.
            Output.print("error: api: " + e.getMessage());
        } catch (ExecutionException e) {
            Output.print("failed: " + e.getCause());
        } catch (Failure e) {
            Output.print("error: " + e.getCause());
        }
    }

    private static Location location(String[] w, int i) {
        World world = Bukkit.getWorld(w[i]);
        return new Location(world, Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]), Integer.parseInt(w[i + 3]));
    }

    private static void rows(List<?> rows) {
        if (rows.isEmpty()) {
            Output.print("(no rows)");
        }
        rows.forEach(row -> Output.print(String.valueOf(row)));
    }

    private static Object await(Object future) throws Exception {
        return ((CompletableFuture<?>) future).get(30, TimeUnit.SECONDS);
    }

    /** Calls the public method of that name and arity; what it throws comes back as a Failure. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw new Failure(e.getCause());
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static final class Failure extends RuntimeException {
        Failure(Throwable cause) {
            super(cause);
        }
    }
}
