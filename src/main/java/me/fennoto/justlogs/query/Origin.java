package me.fennoto.justlogs.query;

import org.jspecify.annotations.Nullable;

/**
 * A world position plus the name of the world it belongs to.
 *
 * <p>{@code world} is {@code null} when there is no position; the coordinate
 * fields are meaningless then.
 */
public record Origin(@Nullable String world, int x, int y, int z) {

    /** No position. */
    public static final Origin NONE = new Origin(null, 0, 0, 0);

    /** {@code true} when there is a position to resolve against. */
    public boolean hasWorld() {
        // A null world is the only marker of "no position". The coordinates of NONE carry no
        // meaning.
        return world != null;
    }
}
