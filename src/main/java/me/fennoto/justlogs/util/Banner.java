/*
 * Prints a framed MiniMessage banner to the console: a title line with plugin and server version,
 * one line per detail entry, and a closing line with startup time and the repository link. Every
 * dynamic value goes in as an unparsed placeholder through one growing TagResolver builder.
 */
package me.fennoto.justlogs.util;

import java.util.Map;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** The startup banner shown in the server console. */
public final class Banner {
    /** Project repository URL. */
    public static final String REPO = "https://code.example/plugins/justLogs";

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Banner() {
    }

    /**
     * Prints the startup banner.
     *
     * @param log          logger
     * @param version      plugin version
     * @param minecraft    Minecraft version
     * @param details      ordered key/value rows
     * @param startupMs    time to ready, in milliseconds
     */
    public static void print(ComponentLogger log, String version, String minecraft,
                             Map<String, String> details, long startupMs) {
        // Unparsed placeholders insert values as literal text, so tag-like text inside a version
        // string is not rendered.
        TagResolver.Builder r = TagResolver.builder()
                .resolver(Placeholder.unparsed("version", version))
                .resolver(Placeholder.unparsed("mc", minecraft))
                .resolver(Placeholder.unparsed("ms", Long.toString(startupMs)))
                .resolver(Placeholder.unparsed("repo", REPO));

        // An empty message logs a blank line that sets the banner apart.
        log.info(MM.deserialize(""));
        log.info(MM.deserialize("<dark_gray>  ┌─ <gold><bold>JustLogs</bold> <gray>v<version> <dark_gray>· <gray>Paper <mc>", r.build()));
        log.info(MM.deserialize("<dark_gray>  │"));
        int i = 0;
        for (Map.Entry<String, String> row : details.entrySet()) {
            // Each row gets its own k<i> and v<i> names because the builder keeps earlier rows'
            // resolvers. Keys are left-aligned and padded to nine characters, so "Storage" gets
            // two trailing spaces, while longer keys are not cut.
            r.resolver(Placeholder.unparsed("k" + i, String.format("%-9s", row.getKey())));
            r.resolver(Placeholder.unparsed("v" + i, row.getValue()));
            log.info(MM.deserialize("<dark_gray>  │  <gray><k" + i + "> <white><v" + i + ">", r.build()));
            i++;
        }
        log.info(MM.deserialize("<dark_gray>  │"));
        log.info(MM.deserialize("<dark_gray>  └─ <green>Ready in <ms> ms <dark_gray>· <blue><underlined><repo></underlined>", r.build()));
        log.info(MM.deserialize(""));
    }
}
