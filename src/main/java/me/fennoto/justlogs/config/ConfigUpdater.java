package me.fennoto.justlogs.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Adds options that the bundled config.yml has but the data folder's config.yml lacks.
 *
 * <p>An option only counts as missing when it is absent from the user's file entirely, so values
 * an admin chose are never disturbed. {@link #RENAMES} carries values of options whose path moved.</p>
 */
public final class ConfigUpdater {

    public static final String VERSION_KEY = "config-version";

    /** Paths renamed between config versions, old path -> new path. */
    public static final Map<String, String> RENAMES = Map.of();

    private ConfigUpdater() {}

    /**
     * Updates the data folder's config.yml in place when its version is older than the bundled one,
     * after writing a backup. Returns how many options were added (0 when nothing was updated).
     */
    public static int update(JavaPlugin plugin) {
        Path file = plugin.getDataFolder().toPath().resolve("config.yml");

        YamlConfiguration defaults = new YamlConfiguration();
        try (InputStream in = plugin.getResource("config.yml")) {
            // With no bundled config.yml there is nothing to compare against, so the user's file
            // is left alone.
            if (in == null) return 0;
            defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Built-in config.yml is broken: " + e.getMessage());
            return 0;
        }

        YamlConfiguration user = new YamlConfiguration();
        try {
            user.load(file.toFile());
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Cannot read config.yml for the update check: " + e.getMessage());
            return 0;
        }
        int have = user.getInt(VERSION_KEY, 0);
        // A user file without the key counts as version 0 and a bundled file without it as 1, so
        // an unversioned user file is always updated. A user file at the same or a newer version
        // is left untouched.
        if (have >= defaults.getInt(VERSION_KEY, 1)) return 0;

        try {
            // The backup is written before anything changes. Its name carries the old version, for
            // example config.yml.bak-v2, and an earlier backup of that version is overwritten.
            Files.copy(file, file.resolveSibling("config.yml.bak-v" + have), StandardCopyOption.REPLACE_EXISTING);
            // Java evaluates merge before migrate, so a renamed option's new path first receives
            // the bundled default, and then the user's old value overwrites it. Renames count
            // toward the reported total.
            int added = merge(user, defaults) + migrate(user, RENAMES);
            user.save(file.toFile());
            plugin.getLogger().info("config.yml updated to version " + user.getInt(VERSION_KEY) + ": " + added
                    + " new option(s) added (backup: config.yml.bak-v" + have + ")");
            return added;
        } catch (IOException e) {
            plugin.getLogger().warning("Cannot update config.yml: " + e.getMessage()
                    + "; using built-in defaults for new options");
            return 0;
        }
    }

    /**
     * Moves each renamed option's value present in {@code user} from its old path to its new path
     * and deletes the old path. Mutates {@code user} only; returns the number of renames applied.
     */
    public static int migrate(YamlConfiguration user, Map<String, String> renames) {
        int moved = 0;
        for (Map.Entry<String, String> rename : renames.entrySet()) {
            // The true flag ignores defaults, so only values actually written in the file are
            // moved.
            if (!user.contains(rename.getKey(), true)) continue;
            user.set(rename.getValue(), user.get(rename.getKey()));
            // Setting null deletes the old path.
            user.set(rename.getKey(), null);
            moved++;
        }
        return moved;
    }

    /**
     * Adds every key the user's file lacks entirely, with its value and comments from the defaults,
     * then stamps {@link #VERSION_KEY}. Mutates {@code user} only; returns the number of options added.
     */
    public static int merge(YamlConfiguration user, YamlConfiguration defaults) {
        int added = 0;
        for (String key : defaults.getKeys(true)) {
            // The version key is skipped here and written once at the end.
            if (key.equals(VERSION_KEY)) continue;
            if (user.contains(key, true)) {
                // existing keys without comments get the bundled ones, minus leading blank lines
                if (user.getComments(key).isEmpty()) {
                    List<String> comments = new ArrayList<>(defaults.getComments(key));
                    while (!comments.isEmpty() && comments.getFirst() == null) comments.removeFirst();
                    user.setComments(key, comments);
                }
                continue;
            }
            if (defaults.isConfigurationSection(key)) {
                // sections are created but not counted as options
                user.createSection(key);
            } else {
                user.set(key, defaults.get(key));
                added++;
            }
            user.setComments(key, defaults.getComments(key));
            user.setInlineComments(key, defaults.getInlineComments(key));
        }
        // stamped after every option is in
        user.set(VERSION_KEY, defaults.getInt(VERSION_KEY, 1));
        user.setComments(VERSION_KEY, defaults.getComments(VERSION_KEY));
        return added;
    }
}
