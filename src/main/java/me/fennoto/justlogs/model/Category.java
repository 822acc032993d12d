package me.fennoto.justlogs.model;

/** The table name each category's events are stored under. */
public enum Category {
    BLOCK("block"),
    SIGN("sign"),
    CONTAINER("container"),
    ITEM("item"),
    ENTITY("entity"),
    INTERACT("interact"),
    CHAT("chat"),
    COMMAND("command"),
    SESSION("session");

    /**
     * Each value is the lowercase form of its constant name.
     */
    private final String table;

    Category(String table) {
        this.table = table;
    }

    public String table() {
        return table;
    }
}
