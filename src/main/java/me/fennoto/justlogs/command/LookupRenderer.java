/*
 * Turns one page of a cached lookup into chat components. The output is a header naming either the
 * inspected spot or the canonical query, one line per entry with optional verbose detail under it,
 * and a footer for page navigation. Every visible string comes from a message key filled with
 * named text or component placeholders, so this class only chooses keys and values. Raw network
 * addresses appear only when the caller's showRawIp flag allows them.
 */
package me.fennoto.justlogs.command;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import me.fennoto.justlogs.config.Messages;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.BlockEntry;
import me.fennoto.justlogs.model.ContainerEntry;
import me.fennoto.justlogs.model.EntityEntry;
import me.fennoto.justlogs.model.InteractEntry;
import me.fennoto.justlogs.model.ItemEntry;
import me.fennoto.justlogs.model.LogEntry;
import me.fennoto.justlogs.model.SessionEntry;
import me.fennoto.justlogs.model.SignEntry;
import me.fennoto.justlogs.model.TextEntry;
import me.fennoto.justlogs.util.Durations;
import me.fennoto.justlogs.util.Keys;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

/** Builds the per-page lookup output. */
final class LookupRenderer {

    /**
     * Verbose timestamps use the server's default time zone, so the same entry reads differently
     * on servers in other zones.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private LookupRenderer() {}

    /** Renders one chat page of a cached result. */
    static List<Component> page(final Messages m, final ResultCache.Entry entry, final List<LogEntry> rows,
                                final int page, final boolean hasNext, final long nowSec, final boolean verbose,
                                final boolean showRawIp) {
        final List<Component> out = new ArrayList<>();
        // A spot result shows the coordinates it was taken at instead of the query text.
        if (entry.spot()) {
            out.add(m.get("lookup.header-spot",
                    Messages.text("x", String.valueOf(entry.spotX())),
                    Messages.text("y", String.valueOf(entry.spotY())),
                    Messages.text("z", String.valueOf(entry.spotZ())),
                    Messages.text("world", entry.spotWorld())));
        } else {
            out.add(m.get("lookup.header", Messages.text("query", entry.query().canonical())));
        }
        for (final LogEntry row : rows) {
            final Component line = row(m, row, nowSec, showRawIp);
            // Rolled-back entries stay on the page but are struck through.
            out.add(row.rolledBack() ? line.decorate(TextDecoration.STRIKETHROUGH) : line);
            // Verbose mode adds a second line per entry, so 10 rows give 22 components once the
            // header and footer are counted.
            if (verbose) {
                out.add(detail(m, row, showRawIp));
            }
        }
        out.add(footer(m, entry, page, hasNext));
        return out;
    }

    private static Component row(final Messages m, final LogEntry e, final long nowSec, final boolean showRawIp) {
        final Component user = m.get("lookup.user", Messages.text("name", e.user()),
                Messages.comp("tooltip", m.get("lookup.user-hover", Messages.text("name", e.user()))));

        // This pattern switch has no default, so it must cover every LogEntry type; a new entry
        // type will not compile until a case is added here and in detail.
        final Component action = switch (e) {
            case BlockEntry b -> m.get("action." + e.action().key(),
                    Messages.text("old", Keys.pretty(b.oldMaterial())),
                    Messages.text("new", Keys.pretty(b.newMaterial())));
            case ContainerEntry c -> m.get("action." + e.action().key(),
                    Messages.text("amount", String.valueOf(c.amount())),
                    Messages.text("item", Keys.pretty(c.material())),
                    Messages.text("holder", Keys.pretty(c.holderMaterial())),
                    Messages.text("data", c.hasData() ? "*" : ""));
            // A broken sign shows the text it had before, and every other sign action shows the
            // new text; side 1 is labelled back, any other value front.
            case SignEntry s -> m.get("action." + e.action().key(),
                    Messages.text("text", oneLine(s.action() == Action.SIGN_BREAK ? s.oldText() : s.newText())),
                    Messages.text("side", m.raw(s.side() == 1 ? "sign.back" : "sign.front")));
            case TextEntry t -> m.get("action." + e.action().key(),
                    Messages.text("message", oneLine(t.message())));
            case SessionEntry s -> m.get("action." + e.action().key(),
                    Messages.text("ip", sessionIp(s, showRawIp)));
            case InteractEntry i -> m.get("action." + e.action().key(),
                    Messages.text("block", Keys.pretty(i.material())));
            case ItemEntry it -> m.get("action." + e.action().key(),
                    Messages.text("amount", String.valueOf(it.amount())),
                    Messages.text("item", Keys.pretty(it.material())),
                    Messages.text("data", it.hasData() ? "*" : ""));
            // The entity label uses the custom name followed by the prettified type in
            // parentheses, or failing that the victim, or failing that the prettified type alone;
            // a missing detail becomes an empty string.
            case EntityEntry en -> m.get("action." + e.action().key(),
                    Messages.text("entity", en.name() != null
                            ? en.name() + " (" + Keys.pretty(en.entityType()) + ")"
                            : en.victim() != null ? en.victim() : Keys.pretty(en.entityType())),
                    Messages.text("detail", en.detail() != null ? Keys.pretty(en.detail()) : ""));
        };

        // An entry with an empty world name has no position, so a fixed message replaces the
        // coordinates.
        final Component pos = e.world().isEmpty()
                ? m.get("lookup.no-position")
                : m.get("lookup.pos",
                        Messages.text("x", String.valueOf(e.x())),
                        Messages.text("y", String.valueOf(e.y())),
                        Messages.text("z", String.valueOf(e.z())),
                        Messages.text("world", e.world()),
                        Messages.comp("tooltip", m.get("lookup.pos-hover", Messages.text("world", e.world()))));

        // The age is nowSec minus the entry time, so an entry at 1000 shown at 4600 is formatted
        // from 3600 seconds.
        return m.get("lookup.row",
                Messages.text("ago", Durations.format(nowSec - e.time())),
                Messages.comp("user", user),
                Messages.comp("action", action),
                Messages.comp("pos", pos));
    }

    private static Component detail(final Messages m, final LogEntry entry, final boolean showRawIp) {
        final String time = TIME.format(Instant.ofEpochSecond(entry.time()));
        return switch (entry) {
            // Verbose lines show the raw stored keys rather than the prettified names used in the
            // short row.
            case ContainerEntry c -> m.get("lookup.row-verbose-container",
                    Messages.text("id", String.valueOf(c.id())), Messages.text("time", time),
                    Messages.text("holder", c.holderMaterial()), Messages.text("item", c.material()),
                    Messages.text("data", c.hasData() ? "yes" : "no"));
            case SignEntry s -> m.get("lookup.row-verbose-sign",
                    Messages.text("id", String.valueOf(s.id())), Messages.text("time", time),
                    Messages.text("old", oneLine(s.oldText())), Messages.text("new", oneLine(s.newText())));
            case TextEntry t -> m.get("lookup.row-verbose-text",
                    Messages.text("id", String.valueOf(t.id())), Messages.text("time", time),
                    Messages.text("message", t.message()));
            case SessionEntry s -> m.get("lookup.row-verbose-session",
                    Messages.text("id", String.valueOf(s.id())), Messages.text("time", time),
                    Messages.text("ip", showRawIp && s.ip() != null ? s.ip() : "-"),
                    Messages.text("hash", s.ipHash() != null ? s.ipHash() : "-"));
            case InteractEntry i -> m.get("lookup.row-verbose-interact",
                    Messages.text("id", String.valueOf(i.id())), Messages.text("time", time),
                    Messages.text("block", i.material()));
            case ItemEntry it -> m.get("lookup.row-verbose-item",
                    Messages.text("id", String.valueOf(it.id())), Messages.text("time", time),
                    Messages.text("item", it.material()), Messages.text("amount", String.valueOf(it.amount())),
                    Messages.text("data", it.hasData() ? "yes" : "no"));
            case EntityEntry en -> m.get("lookup.row-verbose-entity",
                    Messages.text("id", String.valueOf(en.id())), Messages.text("time", time),
                    Messages.text("entity", en.entityType()),
                    Messages.text("detail", en.detail() != null ? en.detail() : "-"));
            case BlockEntry e -> m.get("lookup.row-verbose",
                    Messages.text("id", String.valueOf(e.id())),
                    Messages.text("time", time),
                    Messages.text("old_state", state(e.oldMaterial(), e.oldData())),
                    Messages.text("new_state", state(e.newMaterial(), e.newData())));
        };
    }

    private static String sessionIp(final SessionEntry session, final boolean showRawIp) {
        // A stored raw address is shown when allowed. Otherwise the hash is cut to at most 8
        // characters behind a #, so a 12-character hash shows # plus its first 8 characters and a
        // 5-character hash is kept whole. No hash gives a dash.
        if (showRawIp && session.ip() != null) {
            return session.ip();
        }
        final String hash = session.ipHash();
        return hash == null ? "-" : "#" + hash.substring(0, Math.min(8, hash.length()));
    }

    private static String oneLine(final String text) {
        // Blank text becomes a dash; otherwise outer whitespace is stripped and each newline
        // becomes a separator, so two lines Hi and there render as Hi | there.
        return text.isBlank() ? "-" : text.strip().replace("\n", " | ");
    }

    private static String state(final String material, final String data) {
        // State data is appended in brackets only when present, so oak_stairs with facing=north
        // gives oak_stairs[facing=north].
        return data.isEmpty() ? material : material + "[" + data + "]";
    }

    private static Component footer(final Messages m, final ResultCache.Entry entry, final int page,
                                    final boolean hasNext) {
        // On page 1 the previous button is disabled, and the next button depends only on the
        // hasNext value passed in.
        final Component prev = page > 1
                ? m.get("lookup.prev", Messages.text("page", String.valueOf(page - 1)))
                : m.get("lookup.prev-disabled");
        final Component next = hasNext
                ? m.get("lookup.next", Messages.text("page", String.valueOf(page + 1)))
                : m.get("lookup.next-disabled");
        // A capped result marks the page total with a plus, so 12 pages of a capped count show as
        // 12+.
        final String pages = entry.pages() + (entry.capped() ? "+" : "");
        return m.get("lookup.footer",
                Messages.comp("prev", prev), Messages.comp("next", next),
                Messages.text("page", String.valueOf(page)), Messages.text("pages", pages));
    }
}
