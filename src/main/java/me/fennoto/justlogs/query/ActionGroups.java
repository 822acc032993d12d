package me.fennoto.justlogs.query;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Category;

/**
 * Expands {@code a:} tokens into concrete {@link Action}s. Supports the group
 * shorthands—{@code block}, {@code container}, {@code item}, {@code kill},
 * {@code +}/{@code -} direction variants, plus {@code command} and
 * {@code session}—and any single action's key.
 */
public final class ActionGroups {

    /** Group names accepted by {@link #resolve(String)}. */
    public static final List<String> NAMES = List.of(
            "block", "+block", "-block",
            "container", "+container", "-container",
            "item", "kill", "click", "sign", "chat",
            "command", "session", "+session", "-session",
            "entity");

    private ActionGroups() {
    }

    /**
     * Resolves one action token to a set of actions, or empty when the token is
     * not a known group or action.
     */
    public static Optional<Set<Action>> resolve(String token) {
        // Lowercasing and stripping come before the prefix check, so " +Block " resolves the same
        // as "+block".
        String t = token.toLowerCase(Locale.ROOT).strip();

        // Direction-variant prefixes.
        int direction = 0;
        if (t.startsWith("+")) {
            direction = 1;
            t = t.substring(1);
        } else if (t.startsWith("-")) {
            direction = -1;
            t = t.substring(1);
        }

        // Both "click" and "interact" map to INTERACT. Any name that is not a category falls
        // through to the special cases below.
        Category category = switch (t) {
            case "block" -> Category.BLOCK;
            case "container" -> Category.CONTAINER;
            case "item" -> Category.ITEM;
            case "sign" -> Category.SIGN;
            case "session" -> Category.SESSION;
            case "click", "interact" -> Category.INTERACT;
            case "chat" -> Category.CHAT;
            case "entity" -> Category.ENTITY;
            default -> null;
        };

        EnumSet<Action> out = EnumSet.noneOf(Action.class);
        if (category != null) {
            for (Action a : Action.values()) {
                // With no prefix (direction 0), every action in the category is kept. With a "+"
                // or "-" prefix, only actions whose direction() is 1 or -1 respectively are kept.
                if (a.category() == category && (direction == 0 || a.direction() == direction)) {
                    out.add(a);
                }
            }
        } else if (t.equals("kill")) {
            out.add(Action.KILL);
            out.add(Action.PLAYER_DEATH);
        } else if (t.equals("command")) {
            out.add(Action.COMMAND);
        } else if (direction == 0) {
            Action.byKey(t).ifPresent(out::add);
        }
        // An empty set, for example a prefixed category with no matching direction, is reported as
        // unknown rather than as "every action".
        return out.isEmpty() ? Optional.empty() : Optional.of(out);
    }
}
