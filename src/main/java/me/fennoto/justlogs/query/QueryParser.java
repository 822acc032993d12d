/*
 * Turns one query string into a LogQuery by first splitting it with tokenize, then handling each
 * token either as a # flag or as a key:value clause chosen by its key. Clause values are checked
 * by the patterns and by the radius, position and split helpers, while ActionGroups.resolve
 * expands a: entries and the caller's TagResolver expands b:#tag entries. All state lives in
 * locals of a single parse call, so a later u:, t:, r:, a:, b:, e:, k:, w: or at: clause replaces
 * an earlier one of the same key, while flags accumulate. The caller's default time window is
 * applied only after every token is read, and only when no t: clause set a time.
 */
package me.fennoto.justlogs.query;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import me.fennoto.justlogs.model.Action;

import org.jspecify.annotations.Nullable;

/**
 * Parses the query grammar into a {@link LogQuery}. Stateless.
 *
 * <p>Grammar: whitespace-separated {@code token:value} pairs plus {@code #}
 * flags, with {@code "..."} grouping whitespace inside a token. When no
 * {@code t:} is given, a caller-supplied default time window applies.
 */
public final class QueryParser {

    /** Resolves a {@code b:#tag} tag to its material keys, or empty when unknown. */
    @FunctionalInterface
    public interface TagResolver {
        /**
         * parse passes the tag name with its # removed and lowercased, and turns an empty result
         * into an "unknown-tag" error naming the entry as written.
         */
        Optional<Set<String>> resolve(String tagName);
    }

    /** A resolver that knows no tags—every {@code #} material token is an error. */
    public static final TagResolver NO_TAGS = tag -> Optional.empty();

    /** Largest accepted {@code r:N}. */
    public static final int MAX_RADIUS = 100_000;

    /**
     * Checked against each comma-separated user name after any leading ! has been stripped from
     * the whole value, so a ! anywhere else fails as "bad-user".
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_#.\\-]{1,48}");
    /**
     * Lowercase only because b: and e: entries are lowercased and have any "minecraft:" prefix
     * removed before matching, e.g. "Minecraft:Oak_Log" becomes "oak_log" and passes.
     */
    private static final Pattern MATERIAL = Pattern.compile("[a-z0-9_/.\\-]{1,128}");
    /**
     * Whitespace can reach a value only through quotes, so w:"my world" is rejected here, as is
     * any value containing a comma.
     */
    private static final Pattern WORLD = Pattern.compile("[^\\s,]{1,128}");

    private QueryParser() {
    }

    /**
     * Parses {@code input} into a {@link LogQuery}.
     *
     * @param input          the raw query text
     * @param nowSec         the current instant as an epoch-second, the reference a
     *                       {@code t:} age is subtracted from to make it an instant
     * @param tags           resolves {@code #material} tags
     * @param defaultSeconds the time window to use when no {@code t:} is given, or
     *                       {@code 0} for no time filter
     * @throws QuerySyntaxException on any malformed or unknown token
     */
    public static LogQuery parse(String input, long nowSec, TagResolver tags, long defaultSeconds)
            throws QuerySyntaxException {
        // Each local holds the latest value for its clause; the empty, zero, false and null
        // starting values are what LogQuery receives when a clause is absent.
        List<String> users = List.of();
        boolean usersNegated = false;
        long from = 0;
        long to = 0;
        String timeText = null;
        Radius radius = Radius.NONE;
        Set<Action> actions = EnumSet.noneOf(Action.class);
        List<String> actionTexts = new ArrayList<>();
        List<String> materials = List.of();
        boolean materialsNegated = false;
        List<String> entities = List.of();
        boolean entitiesNegated = false;
        String keyword = null;
        String world = null;
        int[] at = null;
        Set<LogQuery.Flag> flags = EnumSet.noneOf(LogQuery.Flag.class);

        for (String token : tokenize(input)) {
            if (token.isEmpty()) {
                continue;
            }
            // The text after # is uppercased and matched against the LogQuery.Flag constant names,
            // so a bare "#" or an unknown name makes valueOf throw and becomes "unknown-flag";
            // repeating a flag adds nothing.
            if (token.startsWith("#")) {
                try {
                    flags.add(LogQuery.Flag.valueOf(token.substring(1).toUpperCase(java.util.Locale.ROOT)));
                } catch (IllegalArgumentException e) {
                    throw new QuerySyntaxException("unknown-flag", token);
                }
                continue;
            }
            // A result of -1 (no colon) and 0 (leading colon, as in ":x") both mean there is no
            // key. The value is everything after the first colon, so "b:minecraft:stone" keeps
            // "minecraft:stone".
            int colon = token.indexOf(':');
            if (colon <= 0) {
                throw new QuerySyntaxException("unknown-param", token);
            }
            // Only the key is lowercased, so "U:Steve" is accepted and the name keeps its case.
            String key = token.substring(0, colon).toLowerCase(java.util.Locale.ROOT);
            String value = token.substring(colon + 1);
            if (value.isEmpty()) {
                throw new QuerySyntaxException("missing-value", key + ":");
            }
            switch (key) {
                case "u" -> {
                    // Set from this clause alone, so a later u: without ! clears an earlier
                    // negation.
                    usersNegated = value.startsWith("!");
                    List<String> names = split(usersNegated ? value.substring(1) : value);
                    for (String n : names) {
                        if (!NAME.matcher(n).matches()) {
                            throw new QuerySyntaxException("bad-user", n);
                        }
                    }
                    // Reached for values such as "!" or ",,", whose entries are all blank and
                    // dropped by split.
                    if (names.isEmpty()) {
                        throw new QuerySyntaxException("missing-value", "u:");
                    }
                    users = names;
                }
                case "t" -> {
                    // The limit of 2 splits only at the first "-". With two ages the larger one
                    // becomes from whatever their order: for ages of 7200 and 3600 seconds and
                    // nowSec 10000, from is 2800 and to is 6400; a single age of 3600 gives from
                    // 6400 and leaves to at 0.
                    String[] range = value.split("-", 2);
                    java.util.OptionalLong older = me.fennoto.justlogs.util.Durations.parseSeconds(range[0]);
                    if (older.isEmpty()) {
                        throw new QuerySyntaxException("bad-time", value);
                    }
                    if (range.length == 2) {
                        java.util.OptionalLong newer = me.fennoto.justlogs.util.Durations.parseSeconds(range[1]);
                        if (newer.isEmpty()) {
                            throw new QuerySyntaxException("bad-time", value);
                        }
                        long a = Math.max(older.getAsLong(), newer.getAsLong());
                        long b = Math.min(older.getAsLong(), newer.getAsLong());
                        from = nowSec - a;
                        to = nowSec - b;
                    } else {
                        from = nowSec - older.getAsLong();
                        to = 0;
                    }
                    // A non-null timeText is also what stops the default window from being applied
                    // after the loop.
                    timeText = value.toLowerCase(java.util.Locale.ROOT);
                }
                case "r" -> radius = radius(value);
                case "a" -> {
                    // Both lists are cleared so only the last a: clause counts. actionTexts keeps
                    // each entry as typed (lowercased) next to the expanded set, e.g. "kill" adds
                    // KILL and PLAYER_DEATH but records just "kill".
                    actions.clear();
                    actionTexts.clear();
                    for (String a : split(value)) {
                        java.util.Optional<java.util.Set<Action>> resolved = ActionGroups.resolve(a);
                        if (resolved.isEmpty()) {
                            throw new QuerySyntaxException("unknown-action", a);
                        }
                        actions.addAll(resolved.get());
                        actionTexts.add(a.toLowerCase(java.util.Locale.ROOT));
                    }
                }
                case "b" -> {
                    materialsNegated = value.startsWith("!");
                    // The LinkedHashSet drops repeats while keeping first-seen order, so a
                    // material named directly and again through a tag is kept once, at its first
                    // position.
                    Set<String> keys = new LinkedHashSet<>();
                    for (String m : split(materialsNegated ? value.substring(1) : value)) {
                        if (m.startsWith("#")) { // tag marker
                            keys.addAll(tags.resolve(m.substring(1).toLowerCase(java.util.Locale.ROOT))
                                    .orElseThrow(() -> new QuerySyntaxException("unknown-tag", m)));
                        } else {
                            String k = m.toLowerCase(java.util.Locale.ROOT);
                            if (k.startsWith("minecraft:")) {
                                k = k.substring("minecraft:".length());
                            }
                            if (!MATERIAL.matcher(k).matches()) {
                                throw new QuerySyntaxException("bad-material", m);
                            }
                            keys.add(k);
                        }
                    }
                    if (keys.isEmpty()) {
                        throw new QuerySyntaxException("missing-value", "b:");
                    }
                    materials = List.copyOf(keys);
                }
                // Same rules as b: but without tags, so a "#" entry fails the pattern and is
                // reported as "bad-entity".
                case "e" -> {
                    entitiesNegated = value.startsWith("!");
                    Set<String> keys = new LinkedHashSet<>();
                    for (String e : split(entitiesNegated ? value.substring(1) : value)) {
                        String k = e.toLowerCase(java.util.Locale.ROOT);
                        if (k.startsWith("minecraft:")) {
                            k = k.substring("minecraft:".length());
                        }
                        if (!MATERIAL.matcher(k).matches()) {
                            throw new QuerySyntaxException("bad-entity", e);
                        }
                        keys.add(k);
                    }
                    if (keys.isEmpty()) {
                        throw new QuerySyntaxException("missing-value", "e:");
                    }
                    entities = List.copyOf(keys);
                }
                case "k" -> {
                    // A value can hold only whitespace through quotes, as in k:" ", which strips
                    // to empty and is reported as missing.
                    String k = value.strip();
                    if (k.isEmpty()) {
                        throw new QuerySyntaxException("missing-value", "k:");
                    }
                    keyword = k;
                }
                case "w" -> {
                    if (!WORLD.matcher(value).matches()) {
                        throw new QuerySyntaxException("bad-world", value);
                    }
                    world = value;
                }
                case "at" -> at = position(value);
                default -> throw new QuerySyntaxException("unknown-param", token);
            }
        }

        // No t: given: fall back to the default window, counted back from now.
        if (timeText == null && defaultSeconds > 0) {
            from = nowSec - defaultSeconds;
            timeText = me.fennoto.justlogs.util.Durations.format(defaultSeconds).replace(" ", "");
        }

        // actions and flags are copied into unmodifiable sets, with an empty flag set passed as
        // Set.of().
        return new LogQuery(users, usersNegated, from, to, timeText, radius, Set.copyOf(actions),
                List.copyOf(actionTexts),
                materials, materialsNegated, entities, entitiesNegated, keyword, world, at,
                flags.isEmpty() ? Set.of() : Set.copyOf(flags));
    }

    /**
     * Splits the query into tokens, treating a double-quoted span as part of the
     * surrounding token so {@code k:"chest 2"} is one token.
     */
    private static List<String> tokenize(String input) {
        // Quote characters switch quoting on and off and are never added to a token, so k:"chest
        // 2" becomes "k:chest 2". An unmatched quote keeps the rest of the input in one token.
        // Tokens are added only when non-empty.
        List<String> tokens = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        String s = input.strip();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') {
                inQuotes = !inQuotes;
                continue;
            }
            if (Character.isWhitespace(ch) && !inQuotes) {
                if (!cur.isEmpty()) {
                    tokens.add(cur.toString());
                    cur.setLength(0);
                }
            } else {
                cur.append(ch);
            }
        }
        if (!cur.isEmpty()) {
            tokens.add(cur.toString());
        }
        return tokens;
    }

    /**
     * Named forms match in any case; anything else must be an integer from 0 to MAX_RADIUS. For
     * example "50" gives cube(50), "-5" fails the range check, and "abc" fails parsing; both
     * report "bad-radius".
     */
    private static Radius radius(String value) throws QuerySyntaxException {
        return switch (value.toLowerCase(java.util.Locale.ROOT)) {
            case "#global" -> Radius.GLOBAL;
            case "#world" -> Radius.WORLD;
            case "#chunk" -> Radius.CHUNK;
            case "#worldedit", "#we" -> Radius.SELECTION;
            default -> {
                try {
                    int size = Integer.parseInt(value);
                    if (size < 0 || size > MAX_RADIUS) {
                        throw new QuerySyntaxException("bad-radius", value);
                    }
                    yield Radius.cube(size);
                } catch (NumberFormatException e) {
                    throw new QuerySyntaxException("bad-radius", value);
                }
            }
        };
    }

    /**
     * Exactly three comma-separated integers are required, each trimmed of surrounding whitespace.
     * Because String.split drops trailing empty parts, "1,2," yields two parts and is rejected,
     * just like "1,2,3,4".
     */
    private static int[] position(String value) throws QuerySyntaxException {
        String[] parts = value.split(",");
        if (parts.length != 3) {
            throw new QuerySyntaxException("bad-position", value);
        }
        try {
            return new int[]{
                    Integer.parseInt(parts[0].strip()),
                    Integer.parseInt(parts[1].strip()),
                    Integer.parseInt(parts[2].strip())};
        } catch (NumberFormatException e) {
            throw new QuerySyntaxException("bad-position", value);
        }
    }

    /**
     * A null value gives an empty list. Each part is trimmed and blank parts are dropped, so " a,
     * ,b" gives [a, b]. The returned list is a new ArrayList.
     */
    private static List<String> split(@Nullable String value) {
        if (value == null) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String part : value.split(",")) {
            String p = part.strip();
            if (!p.isEmpty()) {
                out.add(p);
            }
        }
        return out;
    }
}
