package me.fennoto.justlogs.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import me.fennoto.justlogs.config.Settings;
import me.fennoto.justlogs.libs.bstats.bukkit.Metrics;
import me.fennoto.justlogs.libs.bstats.charts.SimplePie;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats metrics, bundled and relocated into the jar.
 *
 * <p>The plugin id is read from {@code build.properties}. If there is no usable id, metrics
 * stays off.
 */
public final class Stats {
    private Stats() {
    }

    /**
     * Starts bStats when metrics are enabled and the plugin id is present.
     *
     * @param plugin   the owning plugin
     * @param settings runtime settings, for the {@code metrics} toggle
     * @return whether metrics was started
     */
    public static boolean start(JavaPlugin plugin, Settings settings) {
        // The toggle is checked first, so build.properties is not read when metrics are off.
        if (!settings.metrics()) {
            return false;
        }
        int id = pluginId(plugin);
        // A zero or negative id, including the fallback for a missing or bad entry, keeps metrics
        // off.
        if (id <= 0) {
            return false;
        }
        Metrics metrics = new Metrics(plugin, id);
        // Single-value pies for the configured locale and storage type.
        metrics.addCustomChart(new SimplePie("locale", settings::locale));
        // The chart values are passed as callbacks, so bStats reads the settings each time it
        // collects rather than once here.
        metrics.addCustomChart(new SimplePie("storage", () -> settings.storage().type()));
        return true;
    }

    /** The bStats plugin id from {@code build.properties}, or 0 when absent or unparseable. */
    private static int pluginId(JavaPlugin plugin) {
        Properties props = new Properties();
        try (InputStream in = plugin.getResource("build.properties")) {
            if (in == null) {
                return 0;
            }
            props.load(in);
            // A missing key defaults to "0", and surrounding whitespace is tolerated. Any parse
            // failure yields 0 instead of an exception.
            return Integer.parseInt(props.getProperty("bstats-id", "0").strip());
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }
}
