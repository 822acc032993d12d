package me.fennoto.justlogs.query;

/**
 * A parsed radius clause: an integer cube half-extent or one of the named forms.
 *
 * @param kind the radius form
 * @param size the cube half-extent for {@link Kind#CUBE}; {@code 0} otherwise
 */
public record Radius(Kind kind, int size) {

    /**
     * NONE means no r: clause was given. canonical() writes nothing for it.
     */
    public enum Kind {
        /** No radius given. */
        NONE,
        /** An explicit {@code N} cube. */
        CUBE,
        /** {@code #global}. */
        GLOBAL,
        /** {@code #world}. */
        WORLD,
        /** {@code #chunk}. */
        CHUNK,
        /** {@code #worldedit} or {@code #we}. */
        SELECTION
    }

    /**
     * The named forms always have size 0. Since records compare by value, these constants equal
     * any Radius built with the same kind and 0.
     */
    public static final Radius NONE = new Radius(Kind.NONE, 0);
    public static final Radius GLOBAL = new Radius(Kind.GLOBAL, 0);
    public static final Radius WORLD = new Radius(Kind.WORLD, 0);
    public static final Radius CHUNK = new Radius(Kind.CHUNK, 0);
    public static final Radius SELECTION = new Radius(Kind.SELECTION, 0);

    /** A cube radius. */
    public static Radius cube(int size) {
        // No range check is done here. QueryParser limits the size to 0 through MAX_RADIUS before
        // calling this.
        return new Radius(Kind.CUBE, size);
    }
}
