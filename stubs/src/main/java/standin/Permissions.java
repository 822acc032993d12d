/*
 * Stand-in, not Paper: the permission defaults a plugin declares in its paper-plugin.yml
 * (true, false, op, not op). A node nobody declared defaults to operators only, as on Paper.
 */
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Permissions {
    private static final Map<String, String> defaults = new ConcurrentHashMap<>();

    private Permissions() {
    }

    public static void declare(String node, String def) {
        defaults.put(node.toLowerCase(Locale.ROOT), def.toLowerCase(Locale.ROOT));
    }

    public static void clear() {
        defaults.clear();
    }

    public static boolean defaultFor(String node, boolean op) {
        return switch (defaults.getOrDefault(node.toLowerCase(Locale.ROOT), "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }
}
