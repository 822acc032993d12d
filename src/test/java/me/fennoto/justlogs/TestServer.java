package me.fennoto.justlogs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.Console;
import standin.Output;

/**
 * The stand-in server with this plugin loaded from the class path, as its console drives it: a
 * fresh server folder, config.yml lines written before the start, and console lines run one by
 * one. Output is what the plugin sent to the console and to players, as plain text.
 */
public final class TestServer implements AutoCloseable {

    private final Console console;
    public final Path dataFolder;

    private TestServer(Console console, Path dataFolder) {
        this.console = console;
        this.dataFolder = dataFolder;
    }

    /**
     * Starts in dir with these config.yml settings as path, value pairs (the rest comes from the
     * bundled defaults), waits for the plugin to finish its start, and puts the player Steve, an
     * operator, at 0 64 0 of the world "world".
     */
    public static TestServer start(Path dir, Object... settings) {
        Path data = dir.resolve("plugins/JustLogs");
        YamlConfiguration config = new YamlConfiguration();
        config.set("update-check", false);
        config.set("metrics", false);
        config.set("queue.flush-interval-ms", 50);
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        try {
            Files.createDirectories(data);
            config.save(data.resolve("config.yml").toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Output.echo(false);
        Output.take();
        TestServer server = new TestServer(Console.start(dir, null), data);
        server.run("wait 300", "join Steve world 0 64 0 203.0.113.7", "op Steve", "wait 100");
        return server;
    }

    /** Runs console lines and returns all they printed, one line each. */
    public String run(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            for (String printed : console.run(line)) {
                sb.append(printed).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Runs the lines, then lets the writer and the lookups finish (until a wait prints nothing
     * more), and returns all printed.
     */
    public String settle(String... lines) {
        StringBuilder out = new StringBuilder(run(lines));
        for (int i = 0; i < 20; i++) {
            String more = run("wait 300");
            if (more.isEmpty()) {
                break;
            }
            out.append(more);
        }
        return out.toString();
    }

    /** What the console's block verb prints for a block of the world "world". */
    public String block(int x, int y, int z) {
        return run("block world " + x + " " + y + " " + z).strip();
    }

    /** How many times part occurs in text. */
    public static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Override
    public void close() {
        console.stop();
        Output.take();
    }
}
