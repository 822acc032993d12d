/*
 * Stand-in, not Paper: where the stand-in server prints what the plugin sends to the console and
 * to players, as plain text. The console prints it; a test reads it back with take().
 */
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Output {
    private static final List<String> lines = new ArrayList<>();
    private static volatile boolean echo = true;

    private Output() {
    }

    /** Whether lines also go to System.out (the console does, tests need not). */
    public static void echo(boolean on) {
        echo = on;
    }

    public static void print(String line) {
        synchronized (lines) {
            lines.add(line);
        }
        if (echo) {
            System.out.println(line);
        }
    }

    /** The lines printed since the last take, and forgets them. */
    public static List<String> take() {
        synchronized (lines) {
            List<String> out = new ArrayList<>(lines);
            lines.clear();
            return out;
        }
    }
}
