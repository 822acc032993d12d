package me.fennoto.justlogs.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Renders message keys from messages_{locale}.yml (one file per locale, MiniMessage values).
 *
 * <p>A key missing from the selected locale is looked up in the bundled file of the same locale,
 * and then in the bundled English file. Missing keys warn once.</p>
 */
public final class Messages {

    /** Locales shipped in the jar and copied out when their file does not exist yet. */
    public static final List<String> BUNDLED_LOCALES = List.of("en", "cs");

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final YamlConfiguration user;
    private final YamlConfiguration bundledLocale;
    private final YamlConfiguration bundledEnglish;
    private final Logger log;
    private final Set<String> reportedMissing = ConcurrentHashMap.newKeySet();

    private Messages(YamlConfiguration user, YamlConfiguration bundledLocale,
                     YamlConfiguration bundledEnglish, Logger log) {
        this.user = user;
        this.bundledLocale = bundledLocale;
        this.bundledEnglish = bundledEnglish;
        this.log = log;
    }

    /** Copies missing bundled message files out of the jar and loads the configured locale. */
    public static Messages load(JavaPlugin plugin, String locale) {
        // Only a-z and underscore survive, so the configured locale cannot put separators or dots
        // into the file name. For example, "en-US" becomes "enus" and "cs_CZ" becomes "cs_cz".
        String safe = locale.toLowerCase(Locale.ROOT).replaceAll("[^a-z_]", "");
        for (String bundled : BUNDLED_LOCALES) {
            File f = new File(plugin.getDataFolder(), "messages_" + bundled + ".yml");
            // Passing false never overwrites, so files already in the data folder are kept as they
            // are.
            if (!f.exists()) plugin.saveResource("messages_" + bundled + ".yml", false);
        }
        File file = new File(plugin.getDataFolder(), "messages_" + safe + ".yml");
        YamlConfiguration user = new YamlConfiguration();
        if (file.exists()) {
            try {
                // If loading fails, user stays empty and every key falls back to the bundled
                // files.
                user.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                plugin.getLogger().warning("Cannot read " + file.getName() + ": " + e.getMessage()
                        + "; using built-in text");
            }
        } else {
            plugin.getLogger().warning("messages_" + safe + ".yml not found; using English");
        }
        // A locale the jar does not ship yields an empty bundled config, so lookups go straight
        // from the user file to English.
        return new Messages(user, bundled(plugin, safe), bundled(plugin, "en"), plugin.getLogger());
    }

    private static YamlConfiguration bundled(JavaPlugin plugin, String locale) {
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = plugin.getResource("messages_" + locale + ".yml")) {
            if (in != null) yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Built-in messages_" + locale + ".yml is broken: " + e.getMessage());
        }
        return yaml;
    }

    /** Raw MiniMessage string for {@code key}, falling back to bundled locale, then English. */
    public String raw(String key) {
        // The order is the fallback chain: the data-folder file wins, then the bundled same-locale
        // file, then bundled English.
        for (YamlConfiguration source : List.of(user, bundledLocale, bundledEnglish)) {
            String value = source.getString(key);
            if (value != null) return value;
        }
        // Set.add returns true only the first time, so each missing key warns once per Messages
        // instance, even across threads.
        if (reportedMissing.add(key)) log.warning("Missing message key: " + key);
        // The key itself is shown in red instead of failing the render.
        return "<red>[" + key + "]";
    }

    /** Raw MiniMessage lines for a list-valued key, with the same fallback chain. */
    public List<String> rawList(String key) {
        for (YamlConfiguration source : List.of(user, bundledLocale, bundledEnglish)) {
            if (source.isList(key)) return source.getStringList(key);
            // A plain string under a list key is treated as a one-line list.
            if (source.isString(key)) return List.of(source.getString(key, ""));
        }
        if (reportedMissing.add(key)) log.warning("Missing message key: " + key);
        return List.of("<red>[" + key + "]");
    }

    /** Renders {@code key} as an Adventure component, with {@code prefix} pre-resolved. */
    public Component get(String key, TagResolver... resolvers) {
        return render(raw(key), resolvers);
    }

    /** Renders a list-valued key, one component per line. */
    public List<Component> list(String key, TagResolver... resolvers) {
        return rawList(key).stream().map(line -> render(line, resolvers)).toList();
    }

    private Component render(String text, TagResolver... resolvers) {
        // The prefix is looked up on every render and parsed, so tags inside it take effect. A
        // missing prefix renders as its red placeholder.
        TagResolver prefix = Placeholder.parsed("prefix", raw("prefix"));
        return MM.deserialize(text, TagResolver.resolver(prefix, TagResolver.resolver(resolvers)));
    }

    /** Plain, untagged placeholder — for data that must never be parsed as MiniMessage. */
    public static TagResolver text(String name, String value) {
        // Tags in the value are shown literally instead of being interpreted.
        return Placeholder.unparsed(name, value);
    }

    /** Parsed placeholder for typed parameter values; tag and quote characters are stripped. */
    public static TagResolver arg(String name, String value) {
        // Drops < > ' " and backslash, so a typed value cannot open a tag or break out of a quoted
        // argument. For example, "<red>hi" becomes "redhi".
        return Placeholder.parsed(name, value.replaceAll("[<>'\"\\\\]", ""));
    }

    /** Prebuilt component placeholder. */
    public static TagResolver comp(String name, Component value) {
        return Placeholder.component(name, value);
    }
}
