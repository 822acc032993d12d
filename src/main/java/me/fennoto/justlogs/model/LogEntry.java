package me.fennoto.justlogs.model;

/**
 * A stored event joined back to its resolved user. Each category has its own
 * concrete subtype.
 */
public sealed interface LogEntry permits BlockEntry, ContainerEntry, SignEntry, TextEntry,
        SessionEntry, InteractEntry, ItemEntry, EntityEntry {

    long id();

    int time();

    String user();

    boolean userIsPlayer();

    Action action();

    String world();

    int x();

    int y();

    int z();

    /**
     * Entry types that cannot be rolled back return a constant false.
     */
    boolean rolledBack();
}
