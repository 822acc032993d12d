/*
 * Stand-in, not Paper: the stand-in server's console.
 *
 *   java -jar stubs/target/stubs.jar <plugin jar> [script file]
 *
 * starts the server in ./run (the plugin's data folder is run/plugins/<name>/), runs each line of
 * the script, or of stdin, and stops the server at `stop` or at the end of the input. What the
 * plugin sends prints as plain text: console lines bare, a player's lines as "[<name>] text".
 *
 * Verbs:
 *   /<command>                    run a command as the console
 *   as <player> /<command>        run a command as an online player (PlayerCommandPreprocessEvent first)
 *   tab <player> /<partial>       print the suggestions for a partial command, one a line
 *   wait [ms]                     wait ms (default 500), then until no scheduled work is pending
 *   stop                          stop the server (onDisable runs)
 *   api parse <query>             call the JustLogsAPI service from the services manager, as another
 *   api lookup <cursor|-> <limit> <query>       plugin would (standin.ApiVerb), and print the query,
 *   api history <world> <x> <y> <z> <limit>     the rows and next cursor, the count, or the error
 *   api count <query>
 *   api logblock <plugin> <world> <x> <y> <z> <before-blockdata> <after-blockdata>
 *   api logcontainer <plugin> <world> <x> <y> <z> <material> <amount> deposit|withdraw
 *   # ...                         a comment
 * Any other verb goes to standin.WorldActions (players and world actions).
 *
 * Tests use start(serverDir, jar or null), run(line) and stop().
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.jspecify.annotations.Nullable;

public final class Console {
    private static final long DEFAULT_WAIT_MS = 500;
    private boolean stopped;

    private Console() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java -jar stubs.jar <plugin jar> [script file]");
            System.exit(2);
        }
        Console console = start(Path.of("run"), Path.of(args[0]));
        boolean echo = args.length == 2 || System.console() == null;
        try (BufferedReader in = args.length == 2
                ? Files.newBufferedReader(Path.of(args[1]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (!console.stopped && (line = in.readLine()) != null) {
                if (echo && !line.isBlank()) {
                    System.out.println("> " + line);
                }
                console.run(line);
            }
        }
        console.stop();
        System.exit(0);
    }

    /** Starts the server in serverDir with the plugin jar, or with the plugin on the class path when null. */
    public static Console start(Path serverDir, @Nullable Path pluginJar) {
        StandInServer.start(serverDir, pluginJar);
        // As a person waits for the server to be ready: the plugin's own start work finishes first.
        StandInServer.awaitIdle(100);
        return new Console();
    }

    /** Runs one line; returns the lines Output printed since the last call. */
    public List<String> run(String line) {
        String text = line.stripLeading();
        try {
            if (stopped) {
                if (!text.isBlank() && !text.startsWith("#")) {
                    Output.print("the server is stopped");
                }
            } else if (!text.isBlank() && !text.startsWith("#")) {
                verb(text);
            }
        } catch (RuntimeException e) {
            Output.print("error: " + e);
            e.printStackTrace();
        }
        return Output.take();
    }

    private void verb(String text) {
        if (text.startsWith("/")) {
            StandInServer.dispatch(ConsoleSender.INSTANCE, text.strip().substring(1));
            return;
        }
        String[] words = text.strip().split("\\s+");
        switch (words[0]) {
            case "as" -> {
                String command = rest(text, 2);
                Player player = words.length > 1 ? Players.player(words[1]) : null;
                if (words.length < 3 || !command.startsWith("/")) {
                    Output.print("usage: as <player> /<command>");
                } else if (player == null) {
                    Output.print("unknown player: " + words[1]);
                } else {
                    StandInServer.onMain(() -> {
                        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, command.strip());
                        StandInServer.fire(event);
                        if (!event.isCancelled() && event.getMessage().startsWith("/")) {
                            StandInServer.dispatch(player, event.getMessage().substring(1));
                        }
                        return null;
                    });
                }
            }
            case "tab" -> {
                String partial = rest(text, 2);
                Player player = words.length > 1 ? Players.player(words[1]) : null;
                if (words.length < 3 || !partial.startsWith("/")) {
                    Output.print("usage: tab <player> /<partial command>");
                } else if (player == null) {
                    Output.print("unknown player: " + words[1]);
                } else {
                    List<String> suggestions = StandInServer.suggest(player, partial.substring(1));
                    if (suggestions.isEmpty()) {
                        Output.print("(no suggestions)");
                    }
                    suggestions.forEach(Output::print);
                }
            }
            case "wait" -> StandInServer.awaitIdle(words.length > 1 ? Long.parseLong(words[1]) : DEFAULT_WAIT_MS);
            case "stop" -> stop();
            case "api" -> {
                try {
                    ApiVerb.run(words, text);
                } catch (Exception e) {
                    Output.print("error: " + e);
                }
            }
            default -> {
                List<String> args = Arrays.asList(words).subList(1, words.length);
                if (!StandInServer.onMain(() -> WorldActions.run(words[0], args))) {
                    Output.print("unknown verb: " + words[0]);
                }
            }
        }
    }

    /** The line after its first n words, as typed (trailing spaces kept). */
    static String rest(String text, int n) {
        int i = 0;
        for (int word = 0; word < n; word++) {
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
                i++;
            }
        }
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return text.substring(i);
    }

    /** Stops the server (onDisable runs); later lines are refused. */
    public void stop() {
        if (!stopped) {
            stopped = true;
            StandInServer.stop();
        }
    }
}
